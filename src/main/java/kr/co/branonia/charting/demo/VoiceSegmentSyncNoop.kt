package kr.co.branonia.charting.demo

/**
 * Does nothing. It fills a place where a sync callback is required.
 */
internal object VoiceSegmentSyncNoop : () -> Unit {
    override fun invoke() {
    }
}
