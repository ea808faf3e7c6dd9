/*
 * Sends one appointment request to the paired hub's appointment exchange endpoint and resolves the
 * Tauri invocation with the reply. The benefit binding is checked first. A network fence is
 * captured for the current profile, actor, grant and expected generation. The signed POST then
 * runs outside any lock. Under authStateLock, the fence and the binding are checked again before
 * the reply is validated, so a reply that arrives after the auth state has changed is rejected
 * instead of resolved.
 */
package kr.co.branonia.charting.demo

import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import org.json.JSONObject

internal class AppointmentExchange(
    private val expected: JSONObject,
    private val owner: PairedHubPlugin,
    private val request: JSONObject,
    private val invocation: Invoke
) : () -> Unit {
    override fun invoke() {
        // Fails before any network work if the binding no longer matches the expected one.
        BenefitNativeProtocol.requireBinding(expected, owner.currentBenefitBinding())
        val active = owner.currentProfile()
        val grant = owner.activeRequestGrant()
        val actorId = owner.requestActorId()
        // The generation comes from the expected binding, so a fence captured here no longer
        // passes requireAuthBoundNetworkFence once auth state has moved on during the call.
        val networkFence = owner.captureAuthBoundNetworkFence(
            active,
            actorId,
            grant.getString("authGrantId"),
            expected.getLong("generation")
        )
        // The envelope declares synthetic-only data, and the reply must echo these flags.
        val requestBody = JSONObject()
            .put("contractVersion", 1)
            .put("realmId", active.realmId)
            .put("storeId", active.storeId)
            .put("deviceId", active.deviceId)
            .put("requestActorId", actorId)
            .put("requestAuthGrantId", grant.getString("authGrantId"))
            .put("syntheticDataOnly", true)
            .put("realCustomerDataAllowed", false)
            .put("request", request)
        val response = owner.signedPost(
            owner.currentOffer(),
            "/appointments/v1/exchange",
            requestBody,
            networkFence
        )
        // Holding the lock keeps the auth state fixed between the final checks and resolve.
        synchronized(owner.authStateLock) {
            owner.requireAuthBoundNetworkFence(networkFence)
            BenefitNativeProtocol.requireBinding(expected, owner.currentBenefitBinding())
            // opt(...) == true needs a real JSON boolean, so a reply carrying "true" as a string
            // fails. A missing contractVersion reads as 0 and also fails. On failure, require
            // throws IllegalArgumentException with this message.
            require(
                response.optBoolean("ok") &&
                    response.optInt("contractVersion") == 1 &&
                    response.optString("realmId") == active.realmId &&
                    response.optString("storeId") == active.storeId &&
                    response.opt("syntheticDataOnly") == true &&
                    response.opt("realCustomerDataAllowed") == false
            ) { "INVALID_APPOINTMENT_RESPONSE" }
            invocation.resolve(JSObject.fromJSONObject(response))
        }
    }
}
