/*
 * Routes a LAN approval action to the matching plugin method and resolves the invoke with its
 * result. Discover takes no payload; the other actions receive the payload as given.
 */
package kr.co.branonia.charting.demo

import app.tauri.plugin.Invoke

import org.json.JSONObject

internal class PairedHubPluginHubLanApproval(
    private val action: String?,
    private val plugin: PairedHubPlugin,
    private val payload: JSONObject,
    private val invokeHandle: Invoke,
) : () -> Unit {
    override fun invoke() {
        when (action) {
            "discover" -> invokeHandle.resolve(plugin.discoverLanApprovalCandidates())
            "begin" -> invokeHandle.resolve(plugin.beginLanApproval(payload))
            "complete" -> invokeHandle.resolve(plugin.completeLanApproval(payload))
            "confirm" -> invokeHandle.resolve(plugin.confirmLanApproval(payload))
            "poll" -> invokeHandle.resolve(plugin.pollLanApproval(payload))
            else -> throw PairedHubPlugin.HubException("LAN_APPROVAL_INVALID_ACTION")
        }
    }
}
