/*
 * Checks the JSON messages of a store plan exchange, where a request asks for the status of a free
 * plan or for one to be issued, and a signed proof comes back. `request` checks the request shape
 * and is reused inside `validate` and `proof`. `proof` checks the proof envelope, its payload,
 * source and optional grant, then the certificate and signature. `view` and `retain` run `proof`
 * again on a wrapped or replacing proof. `evidenceState` reads only the timestamps, so it should
 * receive a proof that `proof` has already accepted.
 */
package kr.co.branonia.charting.demo

import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.ECKey
import java.security.interfaces.RSAKey
import java.time.Instant
import java.util.Base64

object StorePlanGrantProtocol {
    const val PATH = "/store-plan/v1/exchange"
    /**
     * Matches a version-4 UUID in any letter case: the third group starts with 4 and the fourth
     * with 8, 9, a or b.
     */
    private val uuid = Regex("(?i)^[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}$")
    /**
     * One alphanumeric character, then up to 159 of letters, digits, `_`, `.`, `:` or `-`, so 1 to
     * 160 characters.
     */
    private val id = Regex("^[a-zA-Z0-9][a-zA-Z0-9_.:-]{0,159}$")

    /**
     * True only when the object has exactly these keys, none missing and none extra, in any order.
     */
    private fun JSONObject.exact(keys: Set<String>) = keys().asSequence().toSet() == keys
    // Whole number within the range that JSON numbers represent exactly (1 until 2^53).
    private fun Any?.positive() = this is Number && this.toDouble() == this.toLong().toDouble() && toLong() in 1..((1L shl 53) - 1)

    /**
     * Only two shapes pass: a status request with just `action` and `requestId`, or an issue
     * request for plan `free` whose `confirmed` is boolean true. The same object is returned
     * unchanged.
     */
    fun request(v: JSONObject): JSONObject {
        val action = v.optString("action")
        require(uuid.matches(v.optString("requestId")) && when (action) {
            "status" -> v.exact(setOf("action", "requestId"))
            "issue" -> v.exact(setOf("action", "requestId", "planId", "confirmed")) &&
                v.optString("planId") == "free" && v.opt("confirmed") == true
            else -> false
        }) { "HQ_STORE_PLAN_INVALID" }
        return v
    }

    fun validate(input: JSONObject): JSONObject {
        // The size limit is checked on the serialized text's bytes before any nested field is
        // read.
        require(input.toString().toByteArray().size <= 8192 && input.exact(setOf("expected", "request"))) {
            "HQ_STORE_PLAN_INVALID"
        }
        // Throws unless `expected` is an object, but its contents are not checked.
        input.getJSONObject("expected")
        return request(input.getJSONObject("request"))
    }

    fun proof(v: JSONObject): JSONObject {
        // The signature must be 80 to 1400 Base64 characters plus at most two `=` padding
        // characters.
        require(v.exact(setOf("payload", "certificatePem", "signature")) &&
            v.getString("certificatePem").length <= 16384 &&
            v.getString("signature").matches(Regex("^[A-Za-z0-9+/]{80,1400}={0,2}$"))
        ) { "HQ_STORE_PLAN_INVALID_RESPONSE" }
        val payload = v.getJSONObject("payload")
        require(payload.exact(setOf("schema", "audienceId", "organizationId", "storeId", "destinationId", "source", "linkRevision", "sequence", "grant", "request", "issuedAt", "expiresAt")) &&
            payload.getString("schema") == "BC-STORE-PLAN-PROOF-1" &&
            listOf("audienceId", "organizationId", "storeId").all { payload.getString(it).matches(id) } &&
            payload.getString("destinationId").matches(Regex("^[a-f0-9]{64}$")) &&
            payload.opt("linkRevision").positive() && payload.opt("sequence").positive()
        ) { "HQ_STORE_PLAN_INVALID_RESPONSE" }
        val source = payload.getJSONObject("source")
        require(source.exact(setOf("realmId", "authorityInstanceId", "localStoreId", "deviceId", "grantEpoch", "keyFingerprint")) &&
            listOf("realmId", "authorityInstanceId", "localStoreId", "deviceId").all {
                // Each text field must have 1 to 256 characters and no control characters (codes
                // below 32, or 127).
                source.getString(it).let { text -> text.isNotEmpty() && text.length <= 256 && text.none { c -> c.code < 32 || c.code == 127 } }
            } && source.opt("grantEpoch").positive() && source.getString("keyFingerprint").matches(Regex("^sha256:[A-Za-z0-9_-]{43}$"))
        ) { "HQ_STORE_PLAN_INVALID_RESPONSE" }
        val issuedAt = Instant.parse(payload.getString("issuedAt"))
        val expiresAt = Instant.parse(payload.getString("expiresAt"))
        // The proof window must be positive and at most 900 seconds. With issuedAt 10:00:00,
        // expiresAt 10:15:00 passes but 10:15:01 fails.
        require(expiresAt > issuedAt && expiresAt <= issuedAt.plusSeconds(900)) { "HQ_STORE_PLAN_INVALID_RESPONSE" }
        request(payload.getJSONObject("request"))
        // A JSON null grant is allowed here and skips the grant checks.
        if (!payload.isNull("grant")) {
            val grant = payload.getJSONObject("grant")
            require(grant.exact(setOf("schema", "organizationId", "storeId", "id", "planId", "revision", "grantedAt", "endsAt")) &&
                grant.getString("schema") == "BC-STORE-PLAN-1" &&
                grant.getString("organizationId") == payload.getString("organizationId") &&
                grant.getString("storeId") == payload.getString("storeId") &&
                grant.getString("id").matches(uuid) && grant.getString("planId") == "free" &&
                grant.opt("revision").positive() && grant.isNull("endsAt") &&
                !Instant.parse(grant.getString("grantedAt")).isAfter(issuedAt)
            ) { "HQ_STORE_PLAN_INVALID_RESPONSE" }
        }
        // An issue request must come back with a grant, while a status request may have a null
        // grant.
        require(payload.getJSONObject("request").getString("action") != "issue" || !payload.isNull("grant")) { "HQ_STORE_PLAN_INVALID_RESPONSE" }
        val certificate = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(v.getString("certificatePem").toByteArray())) as X509Certificate
        val key = certificate.publicKey
        // `basicConstraints` below zero rejects CA certificates. The key must be RSA with at least
        // 2048 bits, or EC over a 256-bit field, and the certificate must be valid for the whole
        // proof window.
        require(certificate.basicConstraints < 0 &&
            ((key is RSAKey && key.modulus.bitLength() >= 2048) || (key is ECKey && key.params.curve.field.fieldSize == 256)) &&
            issuedAt.toEpochMilli() >= certificate.notBefore.time && expiresAt.toEpochMilli() <= certificate.notAfter.time
        ) { "HQ_STORE_PLAN_SIGNATURE_INVALID" }
        val signature = Signature.getInstance(if (key is RSAKey) "SHA256withRSA" else "SHA256withECDSA")
        signature.initVerify(key)
        // The signed bytes are a fixed label, a newline and `canonicalJson` of the payload, so the
        // signer must produce the same text.
        signature.update("BC-STORE-PLAN-SIGNATURE-1\n${PairedHubProtocol.canonicalJson(payload)}".toByteArray())
        require(signature.verify(Base64.getDecoder().decode(v.getString("signature")))) { "HQ_STORE_PLAN_SIGNATURE_INVALID" }
        return v
    }


    /**
     * Times are compared against the proof window, which is half-open. Exactly `issuedAt` counts
     * as current, and exactly `expiresAt` counts as recheck_due.
     */
    fun evidenceState(proof: JSONObject, now: Instant = Instant.now()): String {
        val payload = proof.getJSONObject("payload")
        return when {
            now < Instant.parse(payload.getString("issuedAt")) -> "clock_uncertain"
            now >= Instant.parse(payload.getString("expiresAt")) -> "recheck_due"
            else -> "current"
        }
    }

    fun view(v: JSONObject): JSONObject {
        // `proof` is null exactly when freshness is unavailable, and also exactly when
        // evidenceState is unavailable, so those two states always appear together.
        require(v.exact(setOf("freshness", "evidenceState", "proof")) &&
            v.getString("freshness") in setOf("current", "last_confirmed", "unavailable") &&
            v.getString("evidenceState") in setOf("current", "recheck_due", "clock_uncertain", "unavailable") &&
            (v.getString("freshness") == "unavailable") == v.isNull("proof") &&
            (v.getString("evidenceState") == "unavailable") == v.isNull("proof")
        ) { "HQ_STORE_PLAN_INVALID_RESPONSE" }
        if (!v.isNull("proof")) proof(v.getJSONObject("proof"))
        return v
    }

    /**
     * Both proofs are fully verified before they are compared. A failed comparison reports
     * HQ_STORE_PLAN_STALE.
     */
    fun retain(previous: JSONObject?, next: JSONObject): JSONObject {
        proof(next)
        if (previous != null) {
            proof(previous)
            val a = previous.getJSONObject("payload")
            val b = next.getJSONObject("payload")
            // The organization and store must match, and sequence and issuedAt must not go
            // backwards. A repeated sequence needs an identical proof: sequence 5 followed by a
            // different proof also at 5 fails. Once a grant is present, the next proof must carry
            // the same grant.
            require(
                a.getString("organizationId") == b.getString("organizationId") &&
                    a.getString("storeId") == b.getString("storeId") &&
                    b.getLong("sequence") >= a.getLong("sequence") &&
                    !Instant.parse(b.getString("issuedAt")).isBefore(Instant.parse(a.getString("issuedAt"))) &&
                    (b.getLong("sequence") != a.getLong("sequence") ||
                        PairedHubProtocol.canonicalJson(previous) == PairedHubProtocol.canonicalJson(next)) &&
                    (a.isNull("grant") || (!b.isNull("grant") &&
                        PairedHubProtocol.canonicalJson(a.getJSONObject("grant")) ==
                            PairedHubProtocol.canonicalJson(b.getJSONObject("grant"))))
            ) { "HQ_STORE_PLAN_STALE" }
        }
        return next
    }
}
