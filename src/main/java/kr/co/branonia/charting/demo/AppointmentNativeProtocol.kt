/*
 * Checks the input and response of the appointment "exchange" action. validateInput requires exact
 * key sets and matches storeId and deviceId against the "expected" object, which
 * BenefitNativeProtocol.validBinding must accept. It also limits the operations and returns a
 * re-parsed canonical copy capped at 1 MiB. validateResponse later checks a reply against the same
 * input's expected realmId and storeId, with an 8 MiB cap. Every failed check throws
 * IllegalArgumentException with a fixed code.
 */
package kr.co.branonia.charting.demo

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object AppointmentNativeProtocol {
    val actions = setOf("exchange")

    /**
     * The full key set is compared, so a missing key and an extra key both fail; an empty object
     * matches only an empty set.
     */
    private fun exact(value: JSONObject, keys: Set<String>): Boolean {
        val actual = mutableSetOf<String>()
        val iterator = value.keys()
        while (iterator.hasNext()) {
            actual.add(iterator.next())
        }
        return actual == keys
    }

    // Non-negative whole number within the JavaScript safe integer range.
    private fun integer(value: Any?): Boolean =
        value is Number &&
            value.toDouble().let { it.isFinite() && it >= 0 && it <= 9_007_199_254_740_991.0 &&
                it == value.toLong().toDouble() }

    /**
     * Ids are 1 to 160 letters, digits, underscores, colons, dots or hyphens.
     */
    private fun id(value: Any?): Boolean =
        value is String && Regex("""^[a-zA-Z0-9_:.-]{1,160}$""").matches(value)

    @Throws(JSONException::class)
    fun validateInput(input: JSONObject): JSONObject {
        require(exact(input, setOf("action", "expected", "request")) && input.optString("action") == "exchange") { "INVALID_APPOINTMENT_REQUEST" }
        val expected = input.getJSONObject("expected")
        val request = input.getJSONObject("request")
        // page and widget join the allowed set only when present, so exact still rejects any other
        // extra key.
        val allowedRequest = setOf("storeId", "cursor", "operations") +
            (if (request.has("page")) setOf("page") else emptySet()) +
            (if (request.has("widget")) setOf("widget") else emptySet())
        // The values are compared with ==, so a storeId sent as a number never equals the expected
        // string.
        require(
            BenefitNativeProtocol.validBinding(expected) &&
                exact(request, allowedRequest) &&
                request.opt("storeId") == expected.getString("storeId") &&
                integer(request.opt("cursor")),
        ) { "INVALID_APPOINTMENT_REQUEST" }
        val operations = request.getJSONArray("operations")
        require(operations.length() <= 100) { "INVALID_APPOINTMENT_REQUEST" }
        // widget must be exactly true and comes with no operations and no page; for example,
        // widget false fails.
        require(
            !request.has("widget") ||
                request.opt("widget") == true &&
                operations.length() == 0 &&
                !request.has("page"),
        ) { "INVALID_APPOINTMENT_REQUEST" }
        if (request.has("page")) {
            val page = request.getJSONObject("page")
            // A page request also carries no operations, so widget, page and operations with
            // content are separate modes.
            require(
                operations.length() == 0 &&
                    exact(page, setOf("id", "recordOffset", "decisionOffset")) &&
                    id(page.opt("id")) &&
                    integer(page.opt("recordOffset")) &&
                    integer(page.opt("decisionOffset")),
            ) { "INVALID_APPOINTMENT_REQUEST" }
        }
        for (index in 0 until operations.length()) {
            val operation = operations.getJSONObject(index)
            // These checks are shallow: author and original only have to be objects, and their
            // contents are not examined.
            require(
                operation.optString("schema") == "BC-APPOINTMENT-1" &&
                    id(operation.opt("id")) &&
                    operation.opt("storeId") == expected.getString("storeId") &&
                    operation.opt("deviceId") == expected.getString("deviceId") &&
                    setOf("appointment", "settings", "baseline", "review", "legacy").contains(operation.optString("kind")) &&
                    operation.optJSONObject("author") != null &&
                    operation.optJSONObject("original") != null,
            ) { "INVALID_APPOINTMENT_REQUEST" }
        }
        // The size cap is measured on the canonical UTF-8 bytes, and callers receive that
        // normalized form instead of the original object.
        val canonical = PairedHubProtocol.canonicalJson(input)
        require(canonical.toByteArray(Charsets.UTF_8).size <= 1024 * 1024) { "INVALID_APPOINTMENT_REQUEST" }
        return JSONObject(canonical)
    }

    @Throws(JSONException::class)
    fun validateResponse(input: JSONObject, response: JSONObject): JSONObject {
        val expected = input.getJSONObject("expected")
        // getJSONObject throws JSONException if the input has no expected object, so this input
        // should be one that validateInput accepted.
        require(
            response.opt("ok") == true &&
                response.optInt("contractVersion") == 1 &&
                response.opt("realmId") == expected.getString("realmId") &&
                response.opt("storeId") == expected.getString("storeId") &&
                response.opt("syntheticDataOnly") == true &&
                response.opt("realCustomerDataAllowed") == false,
        ) { "INVALID_APPOINTMENT_RESPONSE" }
        val data = response.getJSONObject("data")
        require(
            data.opt("storeId") == expected.getString("storeId") &&
                integer(data.opt("cursor")) &&
                data.optJSONArray("records") != null &&
                data.optJSONArray("decisions") != null,
        ) { "INVALID_APPOINTMENT_RESPONSE" }
        // The 8 MiB limit is measured on the canonical form, but the response object itself is
        // returned unchanged.
        require(PairedHubProtocol.canonicalJson(response).toByteArray(Charsets.UTF_8).size <= 8 * 1024 * 1024) { "INVALID_APPOINTMENT_RESPONSE" }
        return response
    }
}
