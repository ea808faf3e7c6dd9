/*
 * Checks the JSON exchanged on the store-trial endpoint and throws IllegalArgumentException with
 * an HQ_STORE_TRIAL code on any mismatch. validate vets an outgoing request envelope and returns
 * its request part. status checks a response snapshot and recomputes its phase from the trial
 * window. view checks a freshness wrapper and the status inside it. retain runs status on both
 * snapshots, then refuses a new one that changes identity, moves the check time backwards, lowers
 * the operation revision or alters a started trial.
 */
package kr.co.branonia.charting.demo

import java.time.Instant
import org.json.JSONObject

object StoreTrialProtocol {
    const val PATH = "/store-trial/v1/exchange"
    /**
     * Accepts 1 to 160 characters: an alphanumeric first character, then up to 159 letters, digits
     * or _ . : - characters.
     */
    private val id = Regex("^[a-zA-Z0-9][a-zA-Z0-9_.:-]{0,159}$")
    /**
     * Key order is ignored, but any extra or missing key makes this false.
     */
    private fun exact(v: JSONObject, keys: Set<String>) = v.keys().asSequence().toSet() == keys
    fun validate(input: JSONObject): JSONObject {
        // The limit counts UTF-8 bytes of the serialized object, so multi-byte characters use up
        // the 8192 budget faster.
        val ok = input.toString().toByteArray().size <= 8192 &&
                exact(input, setOf("expected", "request"))
        if (!ok) throw IllegalArgumentException("HQ_STORE_TRIAL_INVALID")
        // Only checks that expected is an object; a non-object throws a JSONException here rather
        // than the coded error.
        input.getJSONObject("expected")
        val request = input.getJSONObject("request")
        // A missing action reads as an empty string and falls through to false.
        val requestOk = when (request.optString("action")) {
            "status" -> exact(request, setOf("action"))
            "start" -> exact(request, setOf("action", "confirmed")) && request.opt("confirmed") == true
            else -> false
        }
        if (!requestOk) throw IllegalArgumentException("HQ_STORE_TRIAL_INVALID")
        return request
    }
    fun status(value: JSONObject): JSONObject {
        val operation = if (value.has("operation")) value.getJSONObject("operation") else null
        // Revision must be an integer in 1..2^53-1. For 2.5, getDouble gives 2.5 but getLong gives
        // 2, so 2.0 != 2.5 rejects it.
        val operationOk = operation == null || (
            exact(operation, setOf("mode", "revision")) &&
                operation.optString("mode") in setOf("standard", "internal_operation") &&
                operation.opt("revision") is Number &&
                operation.getDouble("revision") == operation.getLong("revision").toDouble() &&
                operation.getLong("revision") in 1L..<(1L shl 53)
        )
        if (!operationOk) throw IllegalArgumentException("HQ_STORE_TRIAL_INVALID_RESPONSE")
        val internal = operation?.getString("mode") == "internal_operation"
        // The operation key is required exactly when it was present above, and is forbidden
        // otherwise.
        val ok = exact(value, setOf("schema", "organizationId", "storeId", "storeName", "checkedAt", "trial", "phase") + if (operation == null) emptySet() else setOf("operation")) &&
            value.getString("schema") == "BC-STORE-TRIAL-1" &&
            id.matches(value.getString("organizationId")) &&
            id.matches(value.getString("storeId")) &&
            value.getString("storeName").isNotBlank() &&
            value.getString("storeName").length <= 120
        if (!ok) throw IllegalArgumentException("HQ_STORE_TRIAL_INVALID_RESPONSE")
        val checked = Instant.parse(value.getString("checkedAt"))
        // trial must be present as a key but may be JSON null, which means not started.
        val trial = if (value.isNull("trial")) null else value.getJSONObject("trial")
        val computed: String = if (trial == null) "not_started" else {
            if (!exact(trial, setOf("startedAt", "endsAt"))) throw IllegalArgumentException("HQ_STORE_TRIAL_INVALID_RESPONSE")
            val start = Instant.parse(trial.getString("startedAt"))
            val end = Instant.parse(trial.getString("endsAt"))
            // The window must be exactly 2,592,000 seconds, which is 30 days.
            if (end != start.plusSeconds(30L*24*60*60)) throw IllegalArgumentException("HQ_STORE_TRIAL_INVALID_RESPONSE")
            // The start is inclusive and the end exclusive, so a check at exactly endsAt gives
            // "ended". A check before the start gives "clock_uncertain".
            if (checked < start) "clock_uncertain" else if (checked >= end) "ended" else "active"
        }
        // In internal mode the phase must read internal_operation whatever the trial times say,
        // though the trial is still validated above.
        if (value.getString("phase") != if (internal) "internal_operation" else computed) throw IllegalArgumentException("HQ_STORE_TRIAL_INVALID_RESPONSE")
        return value
    }
    fun view(value: JSONObject): JSONObject {
        // freshness is "unavailable" exactly when status is null, and every other freshness needs
        // a status.
        val ok = exact(value, setOf("freshness", "status")) &&
            value.optString("freshness") in setOf("current", "last_confirmed", "unavailable") &&
            (value.getString("freshness") == "unavailable") == value.isNull("status")
        if (!ok) throw IllegalArgumentException("HQ_STORE_TRIAL_INVALID_RESPONSE")
        if (!value.isNull("status")) status(value.getJSONObject("status"))
        return value
    }
    /**
     * Returns next unchanged; previous is only read.
     */
    fun retain(previous: JSONObject?, next: JSONObject): JSONObject {
        status(next)
        if (previous != null) {
            status(previous)
            // An equal checkedAt is allowed; only an earlier one is stale.
            if (
                previous.getString("organizationId") != next.getString("organizationId") ||
                previous.getString("storeId") != next.getString("storeId") ||
                Instant.parse(next.getString("checkedAt")) < Instant.parse(previous.getString("checkedAt"))
            ) throw IllegalArgumentException("HQ_STORE_TRIAL_STALE")
            // Once an operation has been seen, the next snapshot must carry one. At the same
            // revision the mode may not change: old 4/standard to new 4/internal_operation is
            // stale, while new 5/internal_operation passes.
            if (previous.has("operation")) {
                val old = previous.getJSONObject("operation")
                val incoming = next.optJSONObject("operation")
                if (incoming == null ||
                    incoming.getLong("revision") < old.getLong("revision") ||
                    (incoming.getLong("revision") == old.getLong("revision") &&
                        incoming.getString("mode") != old.getString("mode"))
                ) throw IllegalArgumentException("HQ_STORE_TRIAL_STALE")
            }
            // A started trial cannot vanish or shift; the timestamps are compared as exact
            // strings.
            if (!previous.isNull("trial")) {
                val old = previous.getJSONObject("trial")
                val incoming = next.optJSONObject("trial")
                if (incoming == null ||
                    old.getString("startedAt") != incoming.getString("startedAt") ||
                    old.getString("endsAt") != incoming.getString("endsAt")
                ) throw IllegalArgumentException("HQ_STORE_TRIAL_STALE")
            }
        }
        return next
    }
}
