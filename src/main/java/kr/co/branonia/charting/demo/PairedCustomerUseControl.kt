/*
 * Keeps a local ledger of customer data-use controls under the root's "customerUseControls" array
 * and gates queued customerWorkspaces writes with it. `observe` checks each control a server
 * response carries and merges it into the ledger. A single bad control rejects the whole response.
 * `allowed` then reads that ledger to decide whether an outgoing operation may proceed. Both
 * methods compare JSON by its canonical string form, so key order does not matter.
 */
package kr.co.branonia.charting.demo

import org.json.JSONArray
import org.json.JSONObject

internal object PairedCustomerUseControl {
    private const val KEY = "customerUseControls"
    /**
     * Throws if any element is not a JSON object.
     */
    private fun objects(values: JSONArray) = (0 until values.length()).map(values::getJSONObject)
    private fun canonical(value: Any?): String = PairedHubProtocol.canonicalJson(value)
    private fun hash(value: Any): String =
        "sha256:" + PairedHubProtocol.sha256Base64Url(canonical(value).toByteArray(Charsets.UTF_8))
    private fun invalid(): Nothing = throw QueueStoreException("CUSTOMER_USE_RECEIPT_INVALID")

    /**
     * Throws QueueStoreException on any invalid control. The root is only written after every
     * control passes, so a failed response leaves the stored ledger unchanged.
     */
    fun observe(root: JSONObject, scope: PairedSyncQueueStore.QueueScope, response: JSONObject) {
        if (!response.has(KEY)) return
        if (response.optString("realmId") != scope.realmId) invalid()
        val received = response.optJSONArray(KEY) ?: invalid()
        // Responses with more than 5000 controls are rejected outright.
        if (received.length() > 5000) invalid()
        val known = objects(root.optJSONArray(KEY) ?: JSONArray())
            .associateBy { "${it.optString("realmId")}:${it.optString("requestId")}" }
            .toMutableMap()
        for (control in objects(received)) {
            val selection = control.optJSONObject("selection") ?: invalid()
            val state = control.optString("state")
            val revision = control.optInt("revision")
            // The authority hash covers the canonical control minus its own authorityHash field.
            val body = JSONObject(canonical(control)).apply { remove("authorityHash") }
            val valid = control.optString("schema") == "customer-data-use-control-v1" &&
                control.optString("realmId") == scope.realmId &&
                control.optString("storeId") == scope.storeId &&
                control.optString("requestId").isNotBlank() &&
                selection.optString("customerId") == control.optString("customerId") &&
                selection.optString("requestId") == control.optString("requestId") &&
                selection.optString("storeId") == scope.storeId &&
                selection.optString("kind") == "health_record_use_restriction" &&
                ((state == "restricted" && revision == 1) || (state == "resumed" && revision == 2)) &&
                hash(body) == control.optString("authorityHash") &&
                selection.optJSONArray("targets") != null
            if (!valid) invalid()
            val key = "${scope.realmId}:${control.getString("requestId")}"
            // Rejects going backwards, a changed selection, or different content at the same
            // revision. For example, a stored revision 2 followed by an incoming revision 1 fails,
            // while an exact resend of a stored control is accepted.
            known[key]?.let { old ->
                if (revision < old.getInt("revision") ||
                    canonical(old.getJSONObject("selection")) != canonical(selection) ||
                    (revision == old.getInt("revision") && canonical(old) != canonical(control))
                ) invalid()
            }
            known[key] = JSONObject(canonical(control))
        }
        // The whole array is replaced; existing entries keep their order, and new request ids
        // follow in arrival order.
        root.put(KEY, JSONArray().also { array -> known.values.forEach(array::put) })
    }

    /**
     * Only customerWorkspaces operations are checked; an operation from that store without a
     * payload is refused.
     */
    fun allowed(root: JSONObject, operation: JSONObject): Boolean {
        if (operation.optString("storeName") != "customerWorkspaces") return true
        val payload = operation.optJSONObject("payload") ?: return false
        val controls = objects(root.optJSONArray(KEY) ?: JSONArray())
            .filter {
                it.optString("realmId") == operation.optString("realmId") &&
                    it.optString("customerId") == operation.optString("recordId") &&
                    it.optString("storeId") == payload.optString("storeId")
            }
        // If every matching control is resumed, nothing is blocked.
        val active = controls.filter { it.optString("state") == "restricted" }
        if (active.isEmpty()) return true
        // The projection lists every matching control, resumed ones too, sorted by requestId. The
        // payload's metadata must carry exactly this list.
        val refs = JSONArray().apply {
            controls
                .sortedBy { it.getString("requestId") }
                .forEach {
                    put(
                        JSONObject()
                            .put("requestId", it.getString("requestId"))
                            .put("revision", it.getInt("revision"))
                            .put("authorityHash", it.getString("authorityHash"))
                    )
                }
        }
        val embedded = payload.optJSONObject("metadata")?.optJSONArray("customerUseProjection")
        if (canonical(embedded) != canonical(refs)) return false
        for (control in active) {
            val targets = control.getJSONObject("selection").getJSONArray("targets")
            for (target in objects(targets)) {
                val store = target.optString("storeName")
                val id = target.optString("recordId")
                // A target in "customers" points at the payload's customer object. Any other store
                // is searched by id within the payload array of that name.
                val record = if (store == "customers") payload.optJSONObject("customer")
                else payload.optJSONArray(store)?.let(::objects)?.firstOrNull { it.optString("id") == id }
                // A null or missing field means the whole record must be absent. Otherwise the
                // record must be present with that field null or absent.
                if (target.isNull("field")) {
                    if (record != null) return false
                } else {
                    if (record == null || !record.isNull(target.getString("field"))) return false
                }
                // Notes and care episodes also have event arrays; any event that references the
                // target id blocks the operation.
                val derived =
                    when (store) {
                        "sharedNotes" -> "sharedNoteEvents" to "noteId"
                        "careEpisodes" -> "careEpisodeEvents" to "episodeId"
                        else -> null
                    }
                if (derived != null && (payload.optJSONArray(derived.first) ?: JSONArray()).let(::objects)
                        .any { it.optString(derived.second) == id }
                ) return false
            }
        }
        // Reached only when every target of every restricted control is honoured.
        return true
    }
}
