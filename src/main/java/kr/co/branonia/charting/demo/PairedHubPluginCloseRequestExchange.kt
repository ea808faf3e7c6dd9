/*
 * Sends a store close request to the hub and resolves the pending Tauri invoke with the hub's
 * answer. It first confirms that the expected binding still matches. It then captures a network
 * fence tied to the profile, actor, auth grant and binding generation, and posts the signed
 * request. Finally, under the auth state lock, it rechecks both the fence and the binding before
 * accepting the response. Any failed check throws, and resolve is reached only after all of them
 * pass.
 */
package kr.co.branonia.charting.demo

import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import org.json.JSONObject

internal class PairedHubPluginCloseRequestExchange(
    private val expected: JSONObject,
    private val plugin: PairedHubPlugin,
    private val request: JSONObject,
    private val invokeHandle: Invoke,
) : () -> Unit {
    override fun invoke() {
        BenefitNativeProtocol.requireBinding(expected, plugin.currentBenefitBinding())
        val profile = plugin.currentProfile()
        val grant = plugin.activeRequestGrant()
        val actorId = plugin.requestActorId()
        // The generation comes from the caller's expected binding, so a binding change during the
        // round trip fails the later fence check.
        val sendFence = plugin.captureAuthBoundNetworkFence(
            profile,
            actorId,
            grant.getString("authGrantId"),
            expected.getLong("generation"),
        )
        val body = JSONObject()
            .put("contractVersion", 1)
            .put("realmId", profile.realmId)
            .put("storeId", profile.storeId)
            .put("deviceId", profile.deviceId)
            .put("requestActorId", actorId)
            .put("requestAuthGrantId", grant.getString("authGrantId"))
            .put("syntheticDataOnly", true)
            .put("realCustomerDataAllowed", false)
            .put("request", request)
        val response = plugin.signedPost(
            plugin.currentOffer(),
            "/store-close-requests/v1/exchange",
            body,
            sendFence,
        )
        // Re-check the fence and binding after the network round trip before resolving.
        synchronized(plugin.authStateLock) {
            plugin.requireAuthBoundNetworkFence(sendFence)
            BenefitNativeProtocol.requireBinding(expected, plugin.currentBenefitBinding())
            // The response must be ok, use contract version 1, echo the same realm and store, and
            // carry both synthetic flags as real booleans. opt returns the stored object, so a
            // string "true" or a missing flag fails.
            if (
                !response.optBoolean("ok") ||
                response.optInt("contractVersion") != 1 ||
                response.optString("realmId") != profile.realmId ||
                response.optString("storeId") != profile.storeId ||
                response.opt("syntheticDataOnly") != true ||
                response.opt("realCustomerDataAllowed") != false
            ) {
                throw IllegalArgumentException("INVALID_CLOSE_REQUEST_RESPONSE")
            }
            // Resolving inside the lock keeps the answer tied to the session that was checked just
            // above.
            invokeHandle.resolve(JSObject.fromJSONObject(response))
        }
    }
}
