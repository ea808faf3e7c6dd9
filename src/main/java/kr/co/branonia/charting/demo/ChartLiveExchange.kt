/*
 * Sends one live chart request to the paired hub and resolves the Tauri invocation with the reply.
 * It follows the same order as the appointment exchange: a binding check, fence capture, the
 * signed POST outside the lock, then a recheck of the fence and binding under authStateLock. The
 * reply check is different here. It reads "version" rather than "contractVersion", and the reply
 * must echo the request's customerId, sessionId and sequence.
 */
package kr.co.branonia.charting.demo

import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import org.json.JSONObject

internal class ChartLiveExchange(
    private val expected: JSONObject,
    private val owner: PairedHubPlugin,
    private val request: JSONObject,
    private val invocation: Invoke
) : () -> Unit {
    override fun invoke() {
        BenefitNativeProtocol.requireBinding(expected, owner.currentBenefitBinding())
        val active = owner.currentProfile()
        val grant = owner.activeRequestGrant()
        val actorId = owner.requestActorId()
        // The fence records the auth state at send time, so it can be compared after the response
        // arrives.
        val networkFence = owner.captureAuthBoundNetworkFence(
            active,
            actorId,
            grant.getString("authGrantId"),
            expected.getLong("generation")
        )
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
            "/charts/v1/live",
            requestBody,
            networkFence
        )
        // Checks and resolve happen under one lock so auth state cannot shift between them.
        synchronized(owner.authStateLock) {
            owner.requireAuthBoundNetworkFence(networkFence)
            BenefitNativeProtocol.requireBinding(expected, owner.currentBenefitBinding())
            // The request must contain customerId, sessionId and sequence. If any is absent,
            // getString or getLong throws JSONException here, after the POST has already been
            // sent. A reply for sequence 7 answered as sequence 6 fails the check.
            require(
                response.optBoolean("ok") &&
                    response.optInt("version") == 1 &&
                    response.optString("realmId") == active.realmId &&
                    response.optString("storeId") == active.storeId &&
                    response.optString("customerId") == request.getString("customerId") &&
                    response.optString("sessionId") == request.getString("sessionId") &&
                    response.optLong("sequence") == request.getLong("sequence")
            ) { "INVALID_CHART_LIVE_RESPONSE" }
            invocation.resolve(JSObject.fromJSONObject(response))
        }
    }
}
