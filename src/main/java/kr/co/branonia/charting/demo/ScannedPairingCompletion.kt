package kr.co.branonia.charting.demo

import android.net.Network
import app.tauri.plugin.Invoke

/**
 * Deferred step that completes pairing with the pairing carried in the scanned bootstrap, passing
 * the flags through.
 */
internal class ScannedPairingCompletion(
    private val plugin: PairedHubPlugin,
    private val invoke: Invoke,
    private val bootstrap: PairedHubProtocol.ScannedPairingBootstrap,
    private val reconnect: Boolean,
    private val lanNetwork: Network?,
    private val confirmIdentityRecovery: Boolean,
) : () -> Unit {
    override fun invoke() {
        plugin.completeScannedPairing(
            invoke,
            bootstrap.pairing,
            reconnect,
            lanNetwork,
            confirmIdentityRecovery,
        )
    }
}
