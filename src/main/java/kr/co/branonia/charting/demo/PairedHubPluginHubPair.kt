/*
 * Parses the pairing offer from the invoke arguments. It then hands the plugin the invoke, the raw
 * offer text, the parsed offer, the pairing code and the normalized displayed fingerprint.
 */
package kr.co.branonia.charting.demo

import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject

internal class PairedHubPluginHubPair(
    private val args: JSObject,
    private val plugin: PairedHubPlugin,
    private val invokeHandle: Invoke,
) : () -> Unit {
    override fun invoke() {
        // A missing or null argument becomes an empty string before parsing.
        val rawOffer = args.getString("pairingOffer", "") ?: ""
        val offer = PairedHubProtocol.parsePairingOffer(rawOffer)
        plugin.completePairing(invokeHandle, rawOffer, offer, args.getString("pairingCode", "") ?: "", PairedHubProtocol.normalizeFingerprint(args.getString("displayedFingerprint", "") ?: ""))
    }
}
