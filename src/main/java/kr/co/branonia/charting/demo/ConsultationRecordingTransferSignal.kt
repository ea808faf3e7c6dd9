/*
 * Forwards saved events to the most recently attached callback; its exceptions are swallowed, and
 * with no callback nothing happens.
 */
package kr.co.branonia.charting.demo

internal object ConsultationRecordingTransferSignal {
    @Volatile private var listener: (() -> Unit)? = null

    fun attach(value: () -> Unit) {
        listener = value
    }

    fun saved() {
        runCatching { listener?.invoke() }
    }
}
