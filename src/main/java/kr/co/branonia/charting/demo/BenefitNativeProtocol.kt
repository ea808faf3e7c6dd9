/*
 * Validates and shapes the JSON exchanged with a benefit endpoint. validateInput checks the
 * action, the session binding and a per-action request shape. body re-checks that binding against
 * the paired device profile and wraps the request in an envelope, and validateResponse checks a
 * reply against the same input. Every size limit is measured on the bytes of
 * PairedHubProtocol.canonicalJson output, and readResponse caps the raw stream before parsing.
 */
package kr.co.branonia.charting.demo

import java.io.ByteArrayOutputStream
import java.io.InputStream
import org.json.JSONObject

object BenefitNativeProtocol {
    /**
     * Limits in bytes: 6 × 1,048,576 = 6,291,456 for requests and 10,485,760 for responses.
     */
    const val REQUEST_MAX_BYTES = 6 * 1_048_576
    const val RESPONSE_MAX_BYTES = 10 * 1_048_576

    val actions = setOf("snapshot", "sources", "adopt", "push", "pull", "resolve")
    /**
     * A binding has exactly these six keys; five must pass id and generation must pass integer.
     */
    private val bindingKeys = setOf(
        "realmId",
        "storeId",
        "deviceId",
        "actorId",
        "authorizationId",
        "generation",
    )

    /**
     * Matches only an identical key set, so a missing or an extra key both fail.
     */
    private fun JSONObject.exact(keys: Set<String>) = keys().asSequence().toSet() == keys

    /**
     * An id is a non-empty String of at most 2,048 chars with no leading or trailing whitespace;
     * for example " a" fails because trim changes it.
     */
    private fun id(value: Any?) =
        value is String && value.isNotEmpty() && value.length <= 2_048 && value.trim() == value

    /**
     * Accepts a finite, non-negative whole Number up to maximum; 2.5 fails because toLong gives 2
     * and 2.0 differs from 2.5, while 3.0 passes.
     */
    private fun integer(value: Any?, maximum: Long) =
        value is Number &&
            value.toDouble().let { double ->
                !double.isNaN() && !double.isInfinite() && double >= 0 &&
                    double <= maximum && double == value.toLong().toDouble()
            }

    fun validBinding(value: JSONObject) =
        value.exact(bindingKeys) &&
            bindingKeys.filterNot { it == "generation" }.all { id(value.opt(it)) } &&
            integer(value.opt("generation"), 9_007_199_254_740_991L)

    /**
     * Throws BENEFIT_SESSION_CHANGED unless both bindings are valid and every key matches;
     * generation is compared through getLong, so 3 and 3.0 count as equal.
     */
    fun requireBinding(expected: JSONObject, current: JSONObject) {
        if (!validBinding(expected) ||
            !validBinding(current) ||
            !bindingKeys.all {
                if (it == "generation") expected.getLong(it) == current.getLong(it)
                else expected.get(it) == current.get(it)
            }
        ) throw IllegalArgumentException("BENEFIT_SESSION_CHANGED")
    }

    /**
     * Returns a canonical copy of input once the top-level keys, the action, the binding and the
     * request shape all pass.
     */
    fun validateInput(input: JSONObject): JSONObject {
        if (!input.exact(setOf("action", "request", "expected"))) {
            throw IllegalArgumentException("INVALID_BENEFIT_REQUEST")
        }
        val action = input.opt("action")
        val expected = input.optJSONObject("expected")
        if (action !is String || action !in actions || expected == null || !validBinding(expected)) {
            throw IllegalArgumentException("INVALID_BENEFIT_REQUEST")
        }
        val request = input.optJSONObject("request")
        // snapshot, adopt and push each carry one object under their own key; sources, pull and
        // resolve have none here.
        val extraKey = when (action) {
            "snapshot" -> "source"
            "adopt" -> "review"
            "push" -> "transaction"
            else -> null
        }
        // resolve is tested first because its extraKey is also null; sources and pull then page
        // with after and limit.
        val keys = when {
            action == "resolve" -> setOf("customerId", "transaction", "resolution")
            extraKey == null -> setOf("customerId", "after", "limit")
            else -> setOf("customerId", extraKey)
        }
        if (request == null ||
            !request.exact(keys) ||
            !id(request.opt("customerId"))
        ) throw IllegalArgumentException("INVALID_BENEFIT_REQUEST")
        if (action == "resolve") {
            if (request.optJSONObject("transaction") == null ||
                request.optJSONObject("resolution") == null
            ) throw IllegalArgumentException("INVALID_BENEFIT_REQUEST")
        } else if (extraKey == null) {
            // limit must be a whole number from 1 to 50; limit 0 passes integer but fails the
            // lower bound.
            if (!integer(request.opt("after"), 9_007_199_254_740_991L) ||
                !integer(request.opt("limit"), 50L) ||
                request.getLong("limit") < 1L
            ) throw IllegalArgumentException("INVALID_BENEFIT_REQUEST")
        } else if (request.optJSONObject(extraKey) == null) {
            throw IllegalArgumentException("INVALID_BENEFIT_REQUEST")
        }
        // The returned object is reparsed from the same canonical text whose byte size was
        // checked.
        val canonical = PairedHubProtocol.canonicalJson(input)
        if (canonical.toByteArray().size > REQUEST_MAX_BYTES) {
            throw IllegalArgumentException("BENEFIT_REQUEST_TOO_LARGE")
        }
        return JSONObject(canonical)
    }

    /**
     * Unknown actions throw; isPath accepts only a path that this function would produce.
     */
    fun path(action: String) = if (action in actions) "/benefit/v1/$action"
    else throw IllegalArgumentException("INVALID_BENEFIT_REQUEST")
    fun isPath(path: String) = actions.any { path == "/benefit/v1/$it" }

    /**
     * input must already have expected and request objects, as validateInput ensures, or the
     * getJSONObject and getString calls throw.
     */
    fun validateResponse(input: JSONObject, response: JSONObject): JSONObject {
        val expected = input.getJSONObject("expected")
        // cleanupReceipts is optional; when present it joins the exact key set and must be a
        // non-empty array.
        val responseKeys = buildSet {
            addAll(setOf("ok", "contractVersion", "realmId", "storeId", "customerId", "syntheticDataOnly", "realCustomerDataAllowed", "data"))
            if (response.has("cleanupReceipts")) add("cleanupReceipts")
        }
        if (response.has("cleanupReceipts")) {
            val receipts = response.optJSONArray("cleanupReceipts")
            if (receipts == null || receipts.length() <= 0) {
                throw IllegalArgumentException("BENEFIT_RESPONSE_INVALID")
            }
            for (index in 0 until receipts.length()) {
                val receipt = receipts.optJSONObject(index)
                // Each receipt must be an object with the expected store and request customer, and
                // proof.realmId equal to the expected realm; a missing proof gives null and fails.
                if (receipt == null ||
                    receipt.opt("storeId") != expected.getString("storeId") ||
                    receipt.opt("customerId") != input.getJSONObject("request").getString("customerId") ||
                    receipt.optJSONObject("proof")?.opt("realmId") != expected.getString("realmId")
                ) throw IllegalArgumentException("BENEFIT_RESPONSE_INVALID")
            }
        }
        // ok and syntheticDataOnly must be boolean true and realCustomerDataAllowed false, so a
        // string "true" fails; contractVersion must be exactly 1.
        if (!response.exact(responseKeys) ||
            response.opt("ok") != true ||
            !integer(response.opt("contractVersion"), 1L) ||
            response.getLong("contractVersion") != 1L ||
            response.opt("syntheticDataOnly") != true ||
            response.opt("realCustomerDataAllowed") != false ||
            response.opt("realmId") != expected.getString("realmId") ||
            response.opt("storeId") != expected.getString("storeId") ||
            response.opt("customerId") != input.getJSONObject("request").getString("customerId") ||
            response.optJSONObject("data") == null
        ) throw IllegalArgumentException("BENEFIT_RESPONSE_INVALID")
        if (PairedHubProtocol.canonicalJson(response).toByteArray().size > RESPONSE_MAX_BYTES) {
            throw IllegalArgumentException("BENEFIT_RESPONSE_TOO_LARGE")
        }
        return response
    }

    /**
     * Builds the outgoing envelope; of the binding, only realm, store, device and actor are
     * compared with the profile and actorId.
     */
    fun body(
        input: JSONObject,
        profile: PairedHubProtocol.DeviceProfile,
        actorId: String,
        requestGrantId: String,
    ): JSONObject {
        val checked = validateInput(input)
        val expected = checked.getJSONObject("expected")
        if (expected.getString("realmId") != profile.realmId ||
            expected.getString("storeId") != profile.storeId ||
            expected.getString("deviceId") != profile.deviceId ||
            expected.getString("actorId") != actorId
        ) throw IllegalArgumentException("BENEFIT_SESSION_CHANGED")
        // Checked after the session match, so a changed session reports BENEFIT_SESSION_CHANGED
        // before AUTH_REQUIRED.
        if (!id(requestGrantId)) throw IllegalArgumentException("AUTH_REQUIRED")
        val envelope = JSONObject()
            .put("contractVersion", 1)
            .put("realmId", profile.realmId)
            .put("storeId", profile.storeId)
            .put("deviceId", profile.deviceId)
            .put("requestActorId", actorId)
            .put("requestAuthGrantId", requestGrantId)
            .put("syntheticDataOnly", true)
            .put("realCustomerDataAllowed", false)
            .put("request", checked.getJSONObject("request"))
        // The envelope adds fields around the request, so its size is checked again against the
        // same limit.
        if (PairedHubProtocol.canonicalJson(envelope).toByteArray().size > REQUEST_MAX_BYTES) {
            throw IllegalArgumentException("BENEFIT_REQUEST_TOO_LARGE")
        }
        return envelope
    }

    /**
     * A null stream yields an empty array; use closes the stream even when the limit throws.
     */
    fun readResponse(input: InputStream?, limit: Int): ByteArray {
        if (input == null) return ByteArray(0)
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8_192)
        input.use { stream ->
            while (true) {
                val count = stream.read(buffer)
                if (count < 0) break
                // Written as size > limit - count so no sum can overflow; with limit 100, 95 bytes
                // held and 8 read, 95 > 92 throws, while exactly 100 bytes pass.
                if (output.size() > limit - count) {
                    throw IllegalArgumentException("BENEFIT_RESPONSE_TOO_LARGE")
                }
                output.write(buffer, 0, count)
            }
        }
        return output.toByteArray()
    }
}
