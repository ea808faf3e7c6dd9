/*
 * Runs the client side of a commit-and-reveal LAN approval exchange over JSON, with every failed
 * check raised through require as an IllegalArgumentException whose message is an error code.
 * parseServerInfo must run first: it checks the server hello against the expected endpoint, realm
 * and SPKI fingerprint and keeps a rebuilt base object. clientContext extends that base with
 * device data, clientCommit and verifyServerReveal hash it with nonces, and transcriptHash feeds
 * sas to produce a six-digit comparison code. requestPayload and signedEnvelope wrap outgoing
 * actions, while the two validate functions check replies and reject a pairingBootstrap that
 * arrives too early.
 */
package kr.co.branonia.charting.demo

import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.time.Instant
import org.json.JSONException
import org.json.JSONObject

object LanApprovalProtocol {
    const val PROTOCOL = "bc-lan-approval-v1"
    const val REQUEST_TYPE = "bc-lan-approval-request-v1"
    const val HELLO_PATH = "/pair/v3/lan/hello"
    const val REVEAL_PATH = "/pair/v3/lan/reveal"
    const val CONFIRM_PATH = "/pair/v3/lan/confirm"
    const val STATUS_PATH = "/pair/v3/lan/status"
    const val CANCEL_PATH = "/pair/v3/lan/cancel"
    const val INFO_PATH = "/pair/v3/lan/info"

    /**
     * base holds only the hello fields that parseServerInfo accepted; it is the preimage of the
     * server commitment and the starting point of the client context, so its keys decide what both
     * sides hash.
     */
    data class ServerInfo(
        val base: JSONObject,
        val endpoint: String,
        val serverCommit: String,
        val expiresAt: String,
    )

    private val sessionPattern = Regex("^lan_[A-Za-z0-9_-]{8,128}$")
    private val devicePattern = Regex("^dev_[A-Za-z0-9_-]{8,128}$")
    /**
     * 43 characters is the unpadded base64url length of 32 bytes, the size randomNonce draws.
     */
    private val noncePattern = Regex("^[A-Za-z0-9_-]{43}$")
    /**
     * Lowercase 64-digit hex, the exact form sha256Hex emits.
     */
    private val hashPattern = Regex("^[a-f0-9]{64}$")

    @Throws(JSONException::class)
    fun parseServerInfo(
        value: JSONObject,
        expectedEndpoint: String,
        expectedRealmId: String,
        expectedSpkiSha256: String,
        now: Instant = Instant.now(),
    ): ServerInfo {
        require(value.optString("protocol") == PROTOCOL) { "LAN_APPROVAL_PROTOCOL_MISMATCH" }
        require(value.optString("state") == "waiting") { "LAN_APPROVAL_INVALID_STATE" }
        require(value.optString("endpoint") == expectedEndpoint) { "LAN_APPROVAL_ENDPOINT_MISMATCH" }
        require(value.optString("realmId") == expectedRealmId) { "LAN_APPROVAL_REALM_MISMATCH" }
        /**
         * The server's fingerprint is normalized before comparing, so expectedSpkiSha256 has to be
         * passed in already normalized or it never matches.
         */
        val emittedFingerprint = PairedHubProtocol.normalizeSpkiSha256Fingerprint(
            value.optString("hubSpkiSha256"),
        )
        require(emittedFingerprint == expectedSpkiSha256) { "LAN_APPROVAL_SPKI_MISMATCH" }
        val sessionId = value.optString("sessionId")
        val expiresAt = value.optString("expiresAt")
        val serverCommit = value.optString("serverCommit")
        require(sessionPattern.matches(sessionId) && hashPattern.matches(serverCommit)) {
            "LAN_APPROVAL_INVALID_RESPONSE"
        }
        /**
         * runCatching turns an unparsable expiresAt into false, so a malformed timestamp is
         * reported as LAN_APPROVAL_EXPIRED instead of a parse exception.
         */
        require(runCatching { Instant.parse(expiresAt).isAfter(now) }.getOrDefault(false)) {
            "LAN_APPROVAL_EXPIRED"
        }
        /**
         * Rebuilt from checked values only, taking realm and fingerprint from the expected
         * arguments rather than the server copy; any other fields the server sent are dropped and
         * never enter a hash.
         */
        val canonical = JSONObject()
            .put("protocol", PROTOCOL)
            .put("sessionId", sessionId)
            .put("expiresAt", expiresAt)
            .put("realmId", expectedRealmId)
            .put("storeId", value.optString("storeId").ifBlank {
                throw IllegalArgumentException("LAN_APPROVAL_INVALID_RESPONSE")
            })
            .put("authorityInstanceId", value.optString("authorityInstanceId").ifBlank {
                throw IllegalArgumentException("LAN_APPROVAL_INVALID_RESPONSE")
            })
            .put("hubSpkiSha256", expectedSpkiSha256)
        return ServerInfo(canonical, expectedEndpoint, serverCommit, expiresAt)
    }

    @Throws(JSONException::class)
    fun clientContext(
        info: ServerInfo,
        deviceId: String,
        publicKeyFingerprint: String,
        mode: String,
        previousHubSpkiSha256: String,
    ): JSONObject {
        // The device must match dev_ followed by 8 to 128 URL-safe characters.
        require(devicePattern.matches(deviceId)) { "INVALID_DEVICE" }
        require(mode == "new" || mode == "recover") { "LAN_APPROVAL_INVALID_MODE" }
        require(PairedHubProtocol.normalizeSpkiSha256Fingerprint(publicKeyFingerprint).startsWith("sha256:")) {
            "LAN_APPROVAL_INVALID_KEY"
        }
        // A new pairing may not name a previous hub, while recover runs the previous fingerprint
        // through normalization for its checks only; the result is discarded and the raw string is
        // stored.
        require(mode != "new" || previousHubSpkiSha256.isEmpty()) { "LAN_APPROVAL_INVALID_MODE" }
        if (mode == "recover") {
            PairedHubProtocol.normalizeSpkiSha256Fingerprint(previousHubSpkiSha256)
        }
        // Copying through toString keeps the puts below from mutating info.base, which
        // verifyServerReveal still hashes later.
        return JSONObject(info.base.toString())
            .put("endpoint", info.endpoint)
            .put("serverCommit", info.serverCommit)
            .put("deviceId", deviceId)
            .put("publicKeyFingerprint", publicKeyFingerprint)
            .put("mode", mode)
            .put("previousHubSpkiSha256", previousHubSpkiSha256)
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun clientCommit(context: JSONObject, clientNonce: String): String {
        require(noncePattern.matches(clientNonce)) { "LAN_APPROVAL_INVALID_NONCE" }
        // The type field separates this hash from the server commit and comparison hashes built
        // from the same context.
        return sha256Hex(JSONObject(context.toString())
            .put("type", "bc-lan-client-commit-v1")
            .put("clientNonce", clientNonce))
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun verifyServerReveal(info: ServerInfo, revealed: JSONObject): String {
        require(revealed.optString("state") == "committed") { "LAN_APPROVAL_INVALID_STATE" }
        // Every base key must come back unchanged in the reveal; a changed sessionId gets its own
        // code, any other change reads as a commit mismatch.
        for (key in info.base.keys()) {
            require(revealed.optString(key) == info.base.optString(key)) {
                if (key == "sessionId") "LAN_APPROVAL_SESSION_MISMATCH" else "LAN_APPROVAL_COMMIT_MISMATCH"
            }
        }
        require(revealed.optString("endpoint") == info.endpoint) { "LAN_APPROVAL_ENDPOINT_MISMATCH" }
        require(revealed.optString("serverCommit") == info.serverCommit) { "LAN_APPROVAL_COMMIT_MISMATCH" }
        val serverNonce = revealed.optString("serverNonce")
        require(noncePattern.matches(serverNonce)) { "LAN_APPROVAL_INVALID_NONCE" }
        // The revealed nonce must reproduce the commitment announced earlier.
        val actual = sha256Hex(JSONObject(info.base.toString())
            .put("type", "bc-lan-server-commit-v1")
            .put("serverNonce", serverNonce))
        // Hashes the same base plus the server-commit type and revealed nonce; any difference from
        // the hello commitment fails here.
        require(actual == info.serverCommit) { "LAN_APPROVAL_COMMIT_MISMATCH" }
        return serverNonce
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun transcriptHash(
        context: JSONObject,
        clientCommit: String,
        clientNonce: String,
        serverNonce: String,
    ): String {
        require(hashPattern.matches(clientCommit) &&
            noncePattern.matches(clientNonce) && noncePattern.matches(serverNonce)) {
            "LAN_APPROVAL_INVALID_TRANSCRIPT"
        }
        // The comparison hash binds the full context, both nonces and the client commitment, so a
        // change to any of them changes the code shown by sas.
        return sha256Hex(JSONObject(context.toString())
            .put("type", "bc-lan-comparison-v1")
            .put("clientCommit", clientCommit)
            .put("clientNonce", clientNonce)
            .put("serverNonce", serverNonce))
    }

    // Six-digit comparison code from the first four bytes of the transcript hash.
    fun sas(transcriptHash: String): String {
        require(hashPattern.matches(transcriptHash)) { "LAN_APPROVAL_INVALID_TRANSCRIPT" }
        // Each pair of hex digits becomes one byte, and the mask below undoes the sign extension
        // of toByte.
        val bytes = ByteArray(4) { index ->
            transcriptHash.substring(index * 2, index * 2 + 2).toInt(16).toByte()
        }
        val unsigned = ((bytes[0].toLong() and 0xff) shl 24) or
            ((bytes[1].toLong() and 0xff) shl 16) or
            ((bytes[2].toLong() and 0xff) shl 8) or
            (bytes[3].toLong() and 0xff)
        // Worked example: a hash starting ffffffff gives 4294967295, modulo 1000000 is 967295;
        // starting 000f4240 gives 1000000, which yields 0 and pads to 000000.
        return (unsigned % 1_000_000L).toString().padStart(6, '0')
    }

    @Throws(JSONException::class)
    fun requestPayload(
        action: String,
        sessionId: String,
        deviceId: String,
        fields: JSONObject = JSONObject(),
    ): JSONObject {
        // Only these five actions may be wrapped, and both identifiers must match their patterns.
        require(action in setOf("hello", "reveal", "confirm", "status", "cancel")) {
            "LAN_APPROVAL_INVALID_ACTION"
        }
        require(sessionPattern.matches(sessionId) && devicePattern.matches(deviceId)) {
            "LAN_APPROVAL_INVALID_REQUEST"
        }
        // Every call draws a fresh requestNonce, so two payloads for the same action never repeat.
        val payload = JSONObject()
            .put("type", REQUEST_TYPE)
            .put("action", action)
            .put("sessionId", sessionId)
            .put("deviceId", deviceId)
            .put("requestNonce", randomNonce())
        val iterator = fields.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            // Extra fields may add keys but cannot override the five reserved ones; values are
            // copied over by reference.
            require(
                key !in setOf("type", "action", "sessionId", "deviceId", "requestNonce"),
            ) { "LAN_APPROVAL_INVALID_REQUEST" }
            payload.put(key, fields.get(key))
        }
        return payload
    }

    @Throws(JSONException::class)
    fun signedEnvelope(payload: JSONObject, signature: String): JSONObject {
        // Only signatures tagged p256-sha256: are wrapped; the envelope pairs them with the
        // payload without verifying anything.
        require(signature.isNotBlank() && signature.startsWith("p256-sha256:")) {
            "LAN_APPROVAL_INVALID_SIGNATURE"
        }
        return JSONObject().put("payload", payload).put("signature", signature)
    }

    fun validateComparisonResponse(
        response: JSONObject,
        sessionId: String,
        transcriptHash: String,
        expiresAt: String,
    ) {
        // The comparison reply must echo the session, the locally computed transcript hash and the
        // hello expiry.
        require(response.optString("state") == "comparison" &&
            response.optString("sessionId") == sessionId) { "LAN_APPROVAL_INVALID_STATE" }
        require(response.optString("expiresAt") == expiresAt &&
            response.optString("transcriptHash") == transcriptHash) {
            "LAN_APPROVAL_TRANSCRIPT_MISMATCH"
        }
        // A pairingBootstrap here fails outright, since comparison comes before approval.
        require(!response.has("pairingBootstrap")) { "LAN_APPROVAL_SECRET_EARLY" }
    }

    fun validateStatusResponse(response: JSONObject, sessionId: String): String {
        require(response.optString("sessionId") == sessionId) { "LAN_APPROVAL_SESSION_MISMATCH" }
        val state = response.optString("state")
        // Any state outside these seven is rejected; the accepted state is returned for the caller
        // to act on.
        require(
            state in setOf(
                "committed",
                "comparison",
                "waiting_for_pc",
                "approved",
                "cancelled",
                "rejected",
                "expired",
            ),
        ) { "LAN_APPROVAL_INVALID_STATE" }
        // pairingBootstrap is accepted only once the state is approved.
        require(state == "approved" || !response.has("pairingBootstrap")) {
            "LAN_APPROVAL_SECRET_EARLY"
        }
        return state
    }

    fun randomNonce(): String {
        val bytes = ByteArray(32)
        // A new SecureRandom is created on each call.
        SecureRandom().nextBytes(bytes)
        return PairedHubProtocol.base64Url(bytes)
    }

    /**
     * Hashes the UTF-8 bytes of PairedHubProtocol.canonicalJson, so key order in the JSONObject
     * does not alter the digest as long as that function canonicalizes; each byte prints as two
     * lowercase hex digits.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun sha256Hex(value: JSONObject): String =
        MessageDigest.getInstance("SHA-256")
            .digest(PairedHubProtocol.canonicalJson(value).toByteArray())
            .joinToString("") { "%02x".format(it) }
}
