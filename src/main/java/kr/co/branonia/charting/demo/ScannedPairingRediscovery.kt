package kr.co.branonia.charting.demo

import android.net.Network
import app.tauri.plugin.Invoke

/**
 * Finds the hub again on the network, then completes pairing with the rediscovered data rather
 * than the scanned data.
 */
internal class ScannedPairingRediscovery(
    private val plugin: PairedHubPlugin,
    private val bootstrap: PairedHubProtocol.ScannedPairingBootstrap,
    private val lanNetwork: Network?,
    private val invoke: Invoke,
    private val reconnect: Boolean,
    private val confirmIdentityRecovery: Boolean,
) : () -> Unit? {
    // Returns null when the hub could not be found again on the network.
    override fun invoke(): Unit? {
        val rediscovered = plugin.rediscoverPairingOnNetwork(bootstrap.pairing, lanNetwork) ?: return null
        plugin.completeScannedPairing(invoke, rediscovered, reconnect, lanNetwork, confirmIdentityRecovery)
        return Unit
    }
}
