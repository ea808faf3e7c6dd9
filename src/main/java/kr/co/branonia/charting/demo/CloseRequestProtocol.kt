/*
 * Checks a close-request envelope against the expected realm, store and device values, and returns
 * its request object when every check passes. Most failures throw IllegalArgumentException with
 * INVALID_CLOSE_REQUEST. The date and instant parses can instead throw their own parse exceptions.
 * Key sets are matched exactly at each level through exact, so no unlisted field gets through.
 */
package kr.co.branonia.charting.demo

import java.time.Instant
import java.time.LocalDate
import org.json.JSONObject

internal object CloseRequestProtocol {
    private val id = Regex("^[a-zA-Z0-9_:.-]{1,160}$")

    fun validate(input: JSONObject): JSONObject {
        require(input.toString().toByteArray(Charsets.UTF_8).size <= 131_072 && exact(input, setOf("expected", "request"))) { "INVALID_CLOSE_REQUEST" }
        val expected = input.getJSONObject("expected")
        val request = input.getJSONObject("request")
        require(exact(request, setOf("storeId", "cursor", "operations")) && id.matches(request.getString("storeId")) && request.getString("storeId") == expected.getString("storeId")) { "INVALID_CLOSE_REQUEST" }
        val cursor = request.get("cursor")
        // The cursor must be a JSON number whose text is plain digits. This rejects negative
        // numbers, fractions and exponent forms. The upper bound is 2^53 - 1.
        require(cursor is Number && cursor.toString().matches(Regex("^[0-9]+$")) && cursor.toLong() in 0L..9_007_199_254_740_991L) { "INVALID_CLOSE_REQUEST" }
        val operations = request.getJSONArray("operations")
        require(operations.length() <= 25) { "INVALID_CLOSE_REQUEST" }
        val ids = mutableSetOf<String>()
        for (index in 0 until operations.length()) {
            val operation = operations.getJSONObject(index)
            require(exact(operation, setOf("schema","id","kind","realmId","storeId","businessDate","deviceId","author","authoredAt","note")) && operation.getString("schema") == "BC-CLOSE-REQUEST-1" && operation.getString("kind") == "request") { "INVALID_CLOSE_REQUEST" }
            listOf("id","realmId","storeId","deviceId").forEach { require(id.matches(operation.getString(it))) { "INVALID_CLOSE_REQUEST" } }
            // Operation ids must be unique within one request; a repeated id makes add return
            // false.
            require(ids.add(operation.getString("id"))) { "INVALID_CLOSE_REQUEST" }
            listOf("realmId","storeId","deviceId").forEach { require(operation.getString(it) == expected.getString(it)) { "INVALID_CLOSE_REQUEST" } }
            // Parsing the date and comparing it back to the original text rejects any form that is
            // not canonical.
            require(LocalDate.parse(operation.getString("businessDate")).toString() == operation.getString("businessDate")) { "INVALID_CLOSE_REQUEST" }
            // Called only to reject a malformed timestamp; the parsed value is not kept.
            Instant.parse(operation.getString("authoredAt"))
            val author = operation.getJSONObject("author")
            require(exact(author, setOf("id","role","authorizationId")) && id.matches(author.getString("id")) && id.matches(author.getString("authorizationId")) && author.getString("role") in setOf("therapist","director","hq")) { "INVALID_CLOSE_REQUEST" }
            val note = operation.getString("note")
            // The note may be empty, but it must be at most 500 characters and have no leading or
            // trailing whitespace.
            require(note.length <= 500 && note.trim() == note) { "INVALID_CLOSE_REQUEST" }
        }
        return request
    }
    /**
     * True only when the object's key set equals keys exactly; an extra key or a missing key both
     * give false.
     */
    private fun exact(value: JSONObject, keys: Set<String>) = value.keys().asSequence().toSet() == keys
}
