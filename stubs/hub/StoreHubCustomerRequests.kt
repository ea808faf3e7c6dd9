// Part of the store hub stand-in (see StoreHub.kt): customer data requests a director files at the hub
// (deleting a customer's health records) and restrictions on using them. Each request names the
// records of the customer's workspace as the hub last received it; the hub sends the request bundle
// with the acknowledgement of the next push of that workspace, and the result extension (binding,
// requests, acknowledgements, rejections) with sync answers and the device's result reports, which it
// checks against the requests it holds. It carries out each delete request in the writes it holds.
// Hashes are computed from what it holds. Synthetic data only.
package kr.co.branonia.charting.demo.hub

import java.time.Instant
import java.util.UUID
import kr.co.branonia.charting.demo.PairedHubProtocol
import org.json.JSONArray
import org.json.JSONObject

/** The path the app's customer device results command posts to. */
const val CUSTOMER_DEVICE_RESULTS_PATH = "/sync/v1/customer-device-results"

class StoreHubCustomerRequests(private val hub: StoreHub) {
    private class Request(val request: JSONObject, var bundle: JSONObject? = null)

    private val requests = ArrayList<Request>()
    private val controls = ArrayList<JSONObject>()
    private var revision = 0L

    /** What the device's results are bound to: the requests and controls as the hub holds them now. */
    private fun binding() = PairedHubProtocol.bodySha256(JSONObject().put("realmId", hub.realmId).put("storeId", hub.storeId).put("revision", revision)
        .put("requests", JSONArray(requests.map { it.request.getString("requestId") })))

    /** The health records of [workspace] (the customer's last pushed workspace), each as a target with its hash. */
    private fun targets(customerId: String, workspace: JSONObject) = JSONArray().apply {
        for (store in listOf("visits", "intakes", "careRecords", "chartSessions", "returnCheckIns")) {
            val rows = workspace.optJSONArray(store) ?: continue
            for (index in 0 until rows.length()) {
                val row = JSONObject(PairedHubProtocol.canonicalJson(rows.getJSONObject(index)))
                if (!row.has("storeId") || row.isNull("storeId")) row.put("storeId", hub.storeId)
                put(JSONObject().put("kind", "healthRecord").put("customerId", customerId).put("storeName", store)
                    .put("recordId", row.getString("id")).put("field", JSONObject.NULL)
                    .put("hash", PairedHubProtocol.bodySha256(JSONObject().put("storeName", store).put("record", row))))
            }
        }
    }

    /** A director's request to delete [customerId]'s health records, as the hub holds them in [workspace]. */
    @Synchronized
    fun fileHealthDelete(customerId: String, workspace: JSONObject): JSONObject {
        val requestId = "cdr_" + UUID.randomUUID()
        val scope = JSONObject().put("kind", "health_records")
        val targets = targets(customerId, workspace)
        val targetHash = PairedHubProtocol.bodySha256(JSONObject().put("version", 1).put("storeId", hub.storeId).put("customerId", customerId)
            .put("scope", scope).put("targets", targets))
        val requestedBy = JSONObject().put("storeId", hub.storeId).put("actorId", "staff_director").put("role", "director")
        val deviceId = "hub_pc"
        val requestHash = PairedHubProtocol.bodySha256(JSONObject().put("version", 1).put("requestId", requestId).put("schema", "customer-data-request-v1")
            .put("kind", "health_record_delete").put("storeId", hub.storeId).put("customerId", customerId).put("scope", scope)
            .put("targets", targets).put("targetHash", targetHash).put("actorId", requestedBy.getString("actorId")).put("deviceId", deviceId))
        val request = JSONObject().put("requestId", requestId).put("kind", "health_record_delete").put("customerId", customerId)
            .put("storeId", hub.storeId).put("requestedBy", requestedBy).put("deviceId", deviceId).put("scope", scope)
            .put("targets", targets).put("targetHash", targetHash).put("requestHash", requestHash)
        requests += Request(request)
        revision++
        return request
    }

    /** Carries out the delete requests in the hub's sync [log]: each target leaves its customer's workspace writes. */
    @Synchronized
    internal fun erase(log: List<JSONObject>) = requests.flatMap { held -> held.request.getJSONArray("targets").let { (0 until it.length()).map(it::getJSONObject) } }
        .forEach { target ->
            log.filter { it.optString("storeName") == "customerWorkspaces" && it.optString("recordId") == target.getString("customerId") }
                .mapNotNull { it.getJSONObject("payload").optJSONArray(target.getString("storeName")) }
                .forEach { rows -> (rows.length() - 1 downTo 0).filter { rows.optJSONObject(it)?.optString("id") == target.getString("recordId") }.forEach(rows::remove) }
        }

    /** A restriction on using [customerId]'s health records, sent to the devices with the sync answers. */
    @Synchronized
    fun restrict(customerId: String): JSONObject {
        val requestId = "cuc_" + UUID.randomUUID()
        val control = JSONObject().put("schema", "customer-data-use-control-v1").put("realmId", hub.realmId).put("storeId", hub.storeId)
            .put("requestId", requestId).put("customerId", customerId).put("state", "restricted").put("revision", 1)
            .put("selection", JSONObject().put("customerId", customerId).put("requestId", requestId).put("storeId", hub.storeId)
                .put("kind", "health_record_use_restriction").put("targets", JSONArray()))
        control.put("authorityHash", PairedHubProtocol.bodySha256(control))
        controls += control
        revision++
        return control
    }

    /**
     * A push answer: each acknowledged write of a customer's workspace with an open request carries the
     * request's id (the write is redacted), the answer the request bundles and the result extension.
     */
    @Synchronized
    internal fun answerPush(batch: List<JSONObject>, acknowledgements: JSONArray, answer: JSONObject) {
        val bundles = JSONArray()
        for (index in 0 until acknowledgements.length()) {
            val ack = acknowledgements.getJSONObject(index)
            val operation = batch.firstOrNull { it.optString("operationId") == ack.optString("operationId") } ?: continue
            if (operation.optString("storeName") != "customerWorkspaces" || ack.optString("status") !in setOf("applied", "duplicate")) continue
            val open = requests.filter { it.request.getString("customerId") == operation.optString("recordId") }
            if (open.isEmpty()) continue
            ack.put("status", "redacted_by_customer_request").put("redactedByCustomerDataRequest", true)
                .put("contractVersion", 1).put("realmId", hub.realmId).put("storeId", hub.storeId)
                .put("storeName", "customerWorkspaces").put("recordId", operation.optString("recordId"))
                .put("customerDataRequestIds", JSONArray(open.map { it.request.getString("requestId") }))
            for (held in open) {
                val bundle = held.bundle ?: bundle(held.request, ack, operation).also { held.bundle = it }
                bundles.put(bundle)
            }
        }
        if (bundles.length() > 0) answer.put("customerDataRequests", bundles)
        if (active()) extension(answer)
    }

    /** The request with the hub's receipt: every target processed with the acknowledged write. */
    private fun bundle(request: JSONObject, ack: JSONObject, operation: JSONObject): JSONObject {
        val common = { JSONObject().put("requestId", request.getString("requestId")).put("storeId", hub.storeId)
            .put("customerId", request.getString("customerId")).put("targetHash", request.getString("targetHash")) }
        val targets = request.getJSONArray("targets")
        val summary = common().put("state", "processed").put("processedCount", targets.length()).put("pendingCount", 0)
            .put("processedTargets", targets).put("pendingTargets", JSONArray())
        val receipt = common().put("status", "processed").put("recordRevision", 1).put("serverSeq", ack.optLong("serverSeq", 1))
            .put("payloadHash", operation.getString("payloadHash")).put("operationId", operation.getString("operationId"))
            .put("processedAtHub", Instant.now().toString()).put("summary", summary)
        return JSONObject().put("schema", "customer-data-request-sync-v1").put("realmId", hub.realmId).put("storeId", hub.storeId)
            .put("customerId", request.getString("customerId")).put("request", request).put("receipt", receipt)
    }

    @Synchronized
    internal fun active() = requests.isNotEmpty() || controls.isNotEmpty()

    /** The result extension and the use controls, in any sync answer. */
    @Synchronized
    internal fun extension(answer: JSONObject, acknowledgements: JSONArray = JSONArray(), rejections: JSONArray = JSONArray()) {
        answer.put("customerDeviceResultBinding", binding())
            .put("customerDeviceResultRequests", JSONArray(requests.mapNotNull { it.bundle }))
            .put("customerDeviceResultAcknowledgements", acknowledgements)
            .put("customerDeviceResultRejections", rejections)
        if (controls.isNotEmpty()) answer.put("customerUseControls", JSONArray(controls))
    }

    internal fun register() = hub.handle(CUSTOMER_DEVICE_RESULTS_PATH) { device, body ->
        hub.checkScope(device, body)
        hub.grantActor(device, body.optString("requestAuthGrantId"))
        val reports = body.optJSONArray("reports") ?: throw HubError(400, "INVALID_REQUEST")
        synchronized(this) {
            val binding = binding()
            val acknowledgements = JSONArray()
            val rejections = JSONArray()
            for (index in 0 until reports.length()) {
                val report = reports.optJSONObject(index) ?: throw HubError(400, "INVALID_REQUEST")
                val held = requests.firstOrNull { it.request.getString("requestId") == report.optString("requestId") }?.request
                val valid = held != null && report.optString("reportId").isNotBlank() &&
                    report.optString("schema") == "customer-managed-device-result-v1" &&
                    report.optString("source") in setOf("android-native", "indexeddb") &&
                    report.optString("bindingHash") == binding &&
                    report.optString("requestHash") == held.getString("requestHash") &&
                    report.optString("targetHash") == held.getString("targetHash")
                if (!valid) {
                    rejections.put(JSONObject().put("reportId", report.optString("reportId")).put("errorCode", "CUSTOMER_DEVICE_RESULT_INVALID"))
                    continue
                }
                acknowledgements.put(JSONObject().put("schema", "customer-managed-device-ack-v1").put("reportId", report.getString("reportId"))
                    .put("requestId", report.getString("requestId")).put("bindingHash", binding).put("revision", report.opt("revision"))
                    .put("receivedAt", Instant.now().toString()).put("deviceId", device.id).put("source", report.getString("source")))
            }
            JSONObject().put("ok", true).put("contractVersion", 1).put("realmId", hub.realmId).put("storeId", hub.storeId)
                .also { extension(it, acknowledgements, rejections) }
        }
    }
}
