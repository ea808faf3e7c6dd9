// Part of the store hub stand-in (see StoreHub.kt): edit leases per customer, record kind and record.
// One device holds a record's lease at a time (LEASE_CONFLICT for another); its heartbeat keeps it,
// another device may ask for a handoff, and its holder releases it; an unknown or expired lease is
// LEASE_NOT_FOUND. Synthetic data only.
package kr.co.branonia.charting.demo.hub

import java.time.Instant
import java.util.UUID
import kr.co.branonia.charting.demo.PairedHubProtocol
import org.json.JSONObject

/** The path the app's edit-session command posts to. */
const val EDIT_SESSION_PATH = "/records/v1/edit-session"

class StoreHubEditSessions(private val hub: StoreHub) {
    private class Lease(val leaseId: String, val generation: Long, val deviceId: String, val actorId: String, var expiresAt: Instant) {
        var handoffRequestedBy: String? = null
    }

    private val leases = HashMap<String, Lease>()
    private val generations = HashMap<String, Long>()

    internal fun register() = hub.handle(EDIT_SESSION_PATH) { device, body ->
        hub.checkScope(device, body)
        val actorId = hub.grantActor(device, body.optString("requestAuthGrantId"))
        answer(device.id, actorId, body.optJSONObject("request") ?: throw HubError(400, "INVALID_REQUEST"))
    }

    /** One edit-session action of [deviceId]'s [actorId]: the record's lease as it stands afterwards. */
    @Synchronized
    fun answer(deviceId: String, actorId: String, request: JSONObject): JSONObject {
        try {
            PairedHubProtocol.validateEditSessionRequest(request)
        } catch (e: IllegalArgumentException) {
            throw HubError(400, "INVALID_REQUEST")
        }
        val key = listOf("customerId", "recordKind", "recordId").joinToString("\n") { request.getString(it) }
        val now = Instant.now()
        val current = leases[key]?.takeIf { it.expiresAt.isAfter(now) }
        fun named() = current?.takeIf { it.leaseId == request.optString("leaseId") } ?: throw HubError(404, "LEASE_NOT_FOUND")
        fun held() = named().also { if (it.deviceId != deviceId) throw HubError(409, "LEASE_CONFLICT") }
        val lease = when (request.getString("action")) {
            "presence" -> current
            "acquire" -> {
                if (current != null && current.deviceId != deviceId) throw HubError(409, "LEASE_CONFLICT")
                current ?: Lease("lease_" + UUID.randomUUID(), generations.merge(key, 1L, Long::plus)!!, deviceId, actorId, now.plusSeconds(TTL_SECONDS))
                    .also { leases[key] = it }
            }
            "heartbeat" -> held().also { it.expiresAt = now.plusSeconds(TTL_SECONDS) }
            "request-handoff" -> named().also { it.handoffRequestedBy = deviceId }
            else -> held().let { leases.remove(key); null }
        }
        return JSONObject().put("ok", true).put("contractVersion", 1).put("realmId", hub.realmId).put("storeId", hub.storeId)
            .put("syntheticDataOnly", true).put("realCustomerDataAllowed", false).put("action", request.getString("action"))
            .put("lease", lease?.let {
                JSONObject().put("leaseId", it.leaseId).put("generation", it.generation)
                    .put("holder", JSONObject().put("deviceId", it.deviceId).put("actorId", it.actorId))
                    .put("expiresAt", it.expiresAt.toString()).put("handoffRequested", it.handoffRequestedBy != null)
            } ?: JSONObject.NULL)
    }

    private companion object {
        const val TTL_SECONDS = 60L
    }
}
