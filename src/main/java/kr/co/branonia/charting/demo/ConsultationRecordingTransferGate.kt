package kr.co.branonia.charting.demo

import java.util.concurrent.TimeUnit

// A begun transfer permits work for one minute or until it is finished.
internal class ConsultationRecordingTransferGate(private val now: () -> Long) {
    private var active = false
    private var deadline = 0L

    @Synchronized
    fun begin(): Boolean {
        // A second begin is refused while active, even after the deadline, until finish is called.
        if (active) return false
        active = true
        deadline = now() + TimeUnit.MINUTES.toMillis(1)
        return true
    }

    @Synchronized
    fun permitsWork(): Boolean = active && now() < deadline

    @Synchronized
    fun finish() {
        active = false
    }
}
