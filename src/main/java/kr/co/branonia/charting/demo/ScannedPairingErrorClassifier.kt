package kr.co.branonia.charting.demo

internal class ScannedPairingErrorClassifier(
    private val plugin: PairedHubPlugin,
    private val reconnect: Boolean,
) : (Exception) -> String {
    override fun invoke(error: Exception): String {
        // The fallback code depends on whether this is a reconnect or a first pairing.
        val fallback = if (reconnect) "RECONNECT_FAILED" else "PAIR_FAILED"
        return plugin.classifyNativeError(error, fallback)
    }
}
