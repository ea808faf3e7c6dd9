package kr.co.branonia.charting.demo

internal class VoiceSegmentSyncErrorClassifier(
    private val plugin: PairedHubPlugin,
) : (Exception) -> String {
    /**
     * VOICE_SYNC_FAILED is the fallback code given to the classifier.
     */
    override fun invoke(error: Exception): String = plugin.classifyNativeError(error, "VOICE_SYNC_FAILED")
}
