package kr.co.branonia.charting.demo

/**
 * Runs after the fence check and throws if the transfer gate refuses work.
 */
internal class VoiceSessionFenceCheck(
    private val plugin: PairedHubPlugin,
    private val fence: PairedHubPlugin.VoiceSessionFence,
) : () -> Unit {
    override fun invoke() {
        plugin.requireVoiceSessionFence(fence)
        if (!plugin.voiceTransferGate.permitsWork()) throw PairedHubPlugin.HubException("VOICE_TRANSFER_DEFERRED")
    }
}
