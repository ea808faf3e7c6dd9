/*
 * Validates the JSON messages of a store work-entitlement exchange: the issue request, a signed
 * proof, a view that wraps an optional proof, and the step from one retained proof to the next.
 * proof checks the payload's shape, then runs request, decision and, if present, devicePolicy on
 * the nested objects, then checks the X.509 certificate's key and validity window, and finally
 * verifies the signature over the canonical payload. view and retain call proof before they trust
 * any field. Rejections from require raise IllegalArgumentException carrying a code string, while
 * org.json getters or Instant.parse may throw their own exceptions first on missing or malformed
 * fields.
 */
package kr.co.branonia.charting.demo

import java.io.ByteArrayInputStream
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.ECKey
import java.security.interfaces.RSAKey
import java.time.Instant
import java.util.Base64
import org.json.JSONObject

/**
 * Stateless, so every check depends only on its arguments and on the fixed sets and maps below.
 */
object StoreWorkEntitlementProtocol {
    /**
     * Endpoint paths published for callers; no method in this object reads them.
     */
    const val PATH = "/store-work-entitlement/v1/exchange"
    const val LEASE_RENEW_PATH = "/store-device-lease/v1/renew"
    const val LEASE_RELEASE_PATH = "/store-device-lease/v1/release"
    const val DEVICE_USAGE_STATUS_PATH = "/store-device-usage/v1/status"

    /**
     * One to 160 characters, starting with a letter or digit and then allowing letters, digits,
     * underscore, dot, colon and hyphen.
     */
    private val id = Regex("^[a-zA-Z0-9][a-zA-Z0-9_.:-]{0,159}$")
    /**
     * Case-insensitive version-4 UUID: the third group starts with 4 and the fourth group with 8,
     * 9, a or b.
     */
    private val uuid = Regex("(?i)^[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}$")

    /**
     * The twelve operation names that may appear in a decision's allowedOperations; any other name
     * fails decision.
     */
    private val operations = setOf(
        "customer-basic-create", "intake-create", "chart-create", "care-record-create",
        "appointment-create", "benefit-account-register", "benefit-adjustment-post",
        "bundle-purchase-register", "program-bundle-save", "staff-payment-record",
        "staff-pay-statement-file", "staff-settlement-confirm"
    )

    private val freeOperations = setOf(
        "customer-basic-create",
        "intake-create",
        "chart-create",
        "care-record-create",
    )

    /**
     * Rank order used for paid plans, where a later index covers every earlier one. A planId of
     * "trial" has no index here, so a paid decision with that plan can list no operations.
     */
    private val planOrder = listOf("free", "light", "middle1", "middle2", "middle3", "hard")

    /**
     * Lowest plan for each operation. For example, staff-payment-record needs light (index 1), so
     * it passes under middle1 (index 2) and fails under free (index 0).
     */
    private val operationMinimumPlan = mapOf(
        "customer-basic-create" to "free",
        "intake-create" to "free",
        "chart-create" to "free",
        "care-record-create" to "free",
        "appointment-create" to "middle1",
        "benefit-account-register" to "middle1",
        "benefit-adjustment-post" to "middle1",
        "bundle-purchase-register" to "middle1",
        "staff-payment-record" to "light",
        "staff-pay-statement-file" to "light",
        "staff-settlement-confirm" to "light",
        "program-bundle-save" to "middle3"
    )

    /**
     * True only when the key sets match exactly, with nothing missing and nothing extra; a key
     * whose value is JSON null still counts as present.
     */
    private fun exact(v: JSONObject, keys: Set<String>): Boolean = v.keys().asSequence().toSet() == keys
    // Whole number from 1 up to, but not including, 2^53.
    private fun positive(v: Any?): Boolean = v is Number && v.toDouble() == v.toLong().toDouble() && v.toLong() in 1..<(1L shl 53)
    /**
     * Allows 1 to 256 characters with no control characters below 32 and no DEL; characters above
     * 127 pass.
     */
    private fun safe(v: String): Boolean = v.isNotEmpty() && v.length <= 256 && v.all { it.code >= 32 && it.code != 127 }
    private fun stamp(v: String): Boolean = try { Instant.parse(v); true } catch (_: Exception) { false }

    /**
     * Any mode not listed here, such as confirmation_pending or unavailable, allows no operation,
     * so decisions in those modes must send an empty allowedOperations.
     */
    private fun allowedForMode(operation: String, mode: String, planId: String?): Boolean =
        when (mode) {
            "internal_operation", "development", "trial" -> operation in operations
            "free" -> operation in freeOperations
            "paid" -> {
                // An unknown operation or a null planId maps to index -1, which makes the result
                // false.
                val requiredIndex = planOrder.indexOf(operationMinimumPlan[operation] ?: "")
                val currentIndex = planOrder.indexOf(planId ?: "")
                requiredIndex >= 0 && currentIndex >= 0 && requiredIndex <= currentIndex
            }
            else -> false
        }

    /**
     * Returns the same object when it has exactly action "issue" and a UUID requestId; otherwise
     * it throws.
     */
    fun request(v: JSONObject): JSONObject = v.takeIf { exact(it, setOf("action", "requestId")) && it.getString("action") == "issue" && uuid.matches(it.getString("requestId")) }
        ?: throw IllegalArgumentException("HQ_STORE_WORK_ENTITLEMENT_INVALID")

    /**
     * Checks a wrapper of at most 8192 UTF-8 bytes with exactly the keys expected and request, and
     * returns the validated request.
     */
    fun validate(input: JSONObject): JSONObject {
        val bytes = input.toString().toByteArray(Charsets.UTF_8)
        require(bytes.size <= 8192 && exact(input, setOf("expected", "request"))) { "HQ_STORE_WORK_ENTITLEMENT_INVALID" }
        // Only requires that expected is a JSON object; its contents are not checked.
        input.getJSONObject("expected")
        return request(input.getJSONObject("request"))
    }

    /**
     * Checks a decision's fields against fixed enumerations and then checks each listed operation
     * against the mode and plan.
     */
    private fun decision(v: JSONObject): JSONObject {
        val keys = setOf("allowed", "reason", "mode", "planId", "trialPhase", "grantId", "grantRevision", "trialEndsAt", "operationRevision", "allowedOperations")
        // paid is optional and may be null. If it is an object, it must have state paid or grace
        // and valid timestamps.
        val paid = if (v.has("paid") && !v.isNull("paid")) v.getJSONObject("paid") else null
        val valid = exact(v, if (v.has("paid")) keys + "paid" else keys) &&
            v.opt("allowed") is Boolean &&
            v.getString("mode") in setOf("development", "internal_operation", "free", "trial", "paid", "confirmation_pending", "unavailable") &&
            v.getString("reason") in setOf("allowed", "entitlement_unavailable", "revoked", "feature_denied", "confirmation_pending") &&
            (v.isNull("planId") || v.getString("planId") in setOf("free", "trial", "light", "middle1", "middle2", "middle3", "hard")) &&
            (v.isNull("trialPhase") || v.getString("trialPhase") in setOf("active", "ended", "not_started", "internal_operation", "clock_uncertain")) &&
            (v.isNull("grantId") || uuid.matches(v.getString("grantId"))) &&
            (v.isNull("grantRevision") || positive(v.opt("grantRevision"))) &&
            (v.isNull("trialEndsAt") || stamp(v.getString("trialEndsAt"))) &&
            (paid == null || run {
                exact(paid, setOf("state", "startsAt", "endsAt", "graceUntil")) && paid.getString("state") in setOf("paid", "grace") && stamp(paid.getString("startsAt")) && stamp(paid.getString("endsAt")) && (paid.isNull("graceUntil") || stamp(paid.getString("graceUntil")))
            }) && (v.isNull("operationRevision") || positive(v.opt("operationRevision")))
        require(valid) { "HQ_STORE_WORK_ENTITLEMENT_INVALID_RESPONSE" }
        // allowed must be true exactly when reason is "allowed", so allowed true with reason
        // revoked fails.
        require(v.getBoolean("allowed") == (v.getString("reason") == "allowed")) { "HQ_STORE_WORK_ENTITLEMENT_INVALID_RESPONSE" }
        val operations = v.getJSONArray("allowedOperations")
        val values = mutableSetOf<String>()
        // Each entry must be a known operation, must appear only once (add returns false on a
        // repeat) and must be permitted for the decision's mode and planId.
        for (index in 0 until operations.length()) {
            val operation = operations.getString(index)
            require(operation in StoreWorkEntitlementProtocol.operations && values.add(operation) && allowedForMode(operation, v.getString("mode"), if (v.isNull("planId")) null else v.getString("planId"))) { "HQ_STORE_WORK_ENTITLEMENT_INVALID_RESPONSE" }
        }
        // An allowed decision must list at least one operation; a denied one may still list some.
        require(!v.getBoolean("allowed") || operations.length() != 0) { "HQ_STORE_WORK_ENTITLEMENT_INVALID_RESPONSE" }
        return v
    }

    /**
     * Checks the optional device-usage policy carried in a proof payload.
     */
    private fun devicePolicy(v: JSONObject): JSONObject {
        val keys = setOf("state", "periodKind", "settingsRevision", "capturedAt", "limit")
        val valid = exact(
            v,
            if (v.has("periodId")) keys + "periodId" else keys
        ) &&
            v.getString("state") in setOf(
                "not_applicable", "not_configured", "not_recorded",
                "configured"
            ) && (
            v.isNull("periodKind") || v.getString("periodKind") in setOf(
                "free", "trial", "paid"
            )
        ) && (
            !v.has("periodId") || v.isNull("periodId") || v.getString(
                "periodId"
            ).let(StoreWorkEntitlementProtocol::safe)
        ) && (
            v.isNull("settingsRevision") || positive(
                v.opt("settingsRevision")
            )
        ) && (
            v.isNull("capturedAt") || stamp(
                v.getString("capturedAt")
            )
        ) && (if (v.isNull("limit")) {
            // limit may be null only when the state is not configured; a configured state always
            // needs a limit object.
            v.getString("state") != "configured"
        } else {
            val limit = v.getJSONObject("limit")
            // This planId set uses trial30 where decision uses trial.
            v.getString("state") == "configured" && exact(
                limit,
                setOf("planId", "pc", "smart")
            ) && limit.getString("planId") in setOf(
                "free", "trial30", "light", "middle1",
                "middle2", "middle3", "hard"
            ) && listOf("pc", "smart").all {
                // pc and smart are null or whole numbers from 0 below 2^53, so unlike positive, a
                // zero limit passes.
                limit.isNull(it) || limit.opt(
                    it
                ).let { value ->
                    value is Number &&
                        value.toDouble() == value.toLong()
                        .toDouble() &&
                        value.toLong() in 0..<(1L shl 53)
                }
            }
        }) && (
            v.getString("state") != "not_applicable" || (
                v.isNull("periodKind") &&
                    (!v.has("periodId") || v.isNull("periodId")) &&
                    v.isNull("settingsRevision") &&
                    v.isNull("capturedAt") &&
                    v.isNull("limit")
                )
            )
        // A not_applicable state also needs periodKind, periodId, settingsRevision, capturedAt and
        // limit to be null or absent.
        require(valid) { "HQ_STORE_WORK_ENTITLEMENT_INVALID_RESPONSE" }
        return v
    }

    fun proof(v: JSONObject): JSONObject {
        // The signature must be 80 to 1400 standard Base64 characters with up to two padding
        // signs, and the PEM at most 16384 characters.
        require(exact(v, setOf("payload", "certificatePem", "signature")) && v.getString("certificatePem").length <= 16384 && Regex("^[A-Za-z0-9+/]{80,1400}={0,2}$").matches(v.getString("signature"))) { "HQ_STORE_WORK_ENTITLEMENT_INVALID_RESPONSE" }
        val p = v.getJSONObject("payload")
        val payloadKeys = setOf("schema", "audienceId", "organizationId", "storeId", "destinationId", "source", "linkRevision", "sequence", "issuedBy", "request", "decision", "issuedAt", "expiresAt")
        // devicePolicy is the only optional payload key, and destinationId must be 64 lowercase
        // hex characters.
        require(exact(p, if (p.has("devicePolicy")) payloadKeys + "devicePolicy" else payloadKeys) && p.getString("schema") == "BC-STORE-WORK-ENTITLEMENT-PROOF-1" && listOf("audienceId", "organizationId", "storeId").all { id.matches(p.getString(it)) } && Regex("^[a-f0-9]{64}$").matches(p.getString("destinationId")) && positive(p.opt("linkRevision")) && positive(p.opt("sequence"))) { "HQ_STORE_WORK_ENTITLEMENT_INVALID_RESPONSE" }
        val s = p.getJSONObject("source")
        // keyFingerprint is "sha256:" followed by 43 URL-safe Base64 characters.
        require(exact(s, setOf("realmId", "authorityInstanceId", "localStoreId", "deviceId", "grantEpoch", "keyFingerprint")) && listOf("realmId", "authorityInstanceId", "localStoreId", "deviceId").all { safe(s.getString(it)) } && positive(s.opt("grantEpoch")) && Regex("^sha256:[A-Za-z0-9_-]{43}$").matches(s.getString("keyFingerprint"))) { "HQ_STORE_WORK_ENTITLEMENT_INVALID_RESPONSE" }
        val issuedBy = p.getJSONObject("issuedBy")
        require(exact(issuedBy, setOf("staffId", "accountId", "role", "authorizationVersion")) && safe(issuedBy.getString("staffId")) && id.matches(issuedBy.getString("accountId")) && issuedBy.getString("role") in setOf("director", "therapist") && positive(issuedBy.opt("authorizationVersion"))) { "HQ_STORE_WORK_ENTITLEMENT_INVALID_RESPONSE" }
        // Instant.parse throws here on a malformed stamp, before the stamp checks below run.
        val issued = Instant.parse(p.getString("issuedAt"))
        val expires = Instant.parse(p.getString("expiresAt"))
        // The proof may live at most 900 seconds: if issuedAt is T, an expiresAt of T+900s passes
        // and T+901s fails, as does T itself.
        require(stamp(p.getString("issuedAt")) && stamp(p.getString("expiresAt")) && expires > issued && expires <= issued.plusSeconds(900)) { "HQ_STORE_WORK_ENTITLEMENT_INVALID_RESPONSE" }
        // The nested validators are called only so they can throw; their return values are
        // ignored.
        request(p.getJSONObject("request"))
        decision(p.getJSONObject("decision"))
        if (p.has("devicePolicy")) devicePolicy(
            p.getJSONObject("devicePolicy")
        )
        val certificate = CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(v.getString("certificatePem").toByteArray(Charsets.UTF_8))) as X509Certificate
        val key = certificate.publicKey
        // A basicConstraints value below zero means the certificate is not a CA. RSA keys need at
        // least 2048 bits and EC keys a 256-bit field.
        val keyValid = certificate.basicConstraints < 0 && when (key) {
            is RSAKey -> key.modulus.bitLength() >= 2048
            is ECKey -> key.params.curve.field.fieldSize == 256
            else -> false
        }
        // The proof's whole lifetime, from issuedAt to expiresAt, must lie inside the
        // certificate's validity period.
        require(keyValid && issued.toEpochMilli() >= certificate.notBefore.time && expires.toEpochMilli() <= certificate.notAfter.time) { "HQ_STORE_WORK_ENTITLEMENT_SIGNATURE_INVALID" }
        // keyValid has already limited the key to RSA or EC, so the ECDSA branch always gets an EC
        // key.
        val verifier = Signature.getInstance(if (key is RSAKey) "SHA256withRSA" else "SHA256withECDSA")
        verifier.initVerify(key)
        // The signed bytes are a domain prefix, a newline and the canonical JSON of the payload
        // only, so the certificate and signature fields are outside what is signed.
        verifier.update("BC-STORE-WORK-ENTITLEMENT-SIGNATURE-1\n${PairedHubProtocol.canonicalJson(p)}".toByteArray(Charsets.UTF_8))
        require(verifier.verify(Base64.getDecoder().decode(v.getString("signature")))) { "HQ_STORE_WORK_ENTITLEMENT_SIGNATURE_INVALID" }
        return v
    }

    /**
     * Classifies timing without validating the proof. If now is before issuedAt it returns
     * clock_uncertain, if now is at or after expiresAt it returns recheck_due, and otherwise
     * current.
     */
    fun evidenceState(proof: JSONObject, now: Instant = Instant.now()): String {
        val payload = proof.getJSONObject(
            "payload"
        )
        return if (now < Instant.parse(payload.getString("issuedAt"))) "clock_uncertain" else if (now >= Instant.parse(payload.getString("expiresAt"))) "recheck_due" else "current"
    }

    fun view(v: JSONObject): JSONObject {
        // Both fields set to local_operation with a null proof form a marker that skips the
        // enumeration and pairing checks below.
        val localOperationMarker = v.optString("freshness") == "local_operation" &&
            v.optString("evidenceState") == "local_operation" && v.isNull("proof")
        require(
            exact(v, setOf("freshness", "evidenceState", "proof")) &&
                (localOperationMarker || v.getString("freshness") in setOf("current", "last_confirmed", "unavailable")) &&
                (localOperationMarker || v.getString("evidenceState") in setOf("current", "recheck_due", "clock_uncertain", "unavailable")) &&
                (localOperationMarker || (v.getString("freshness") == "unavailable") == v.isNull("proof")) &&
                (localOperationMarker || (v.getString("evidenceState") == "unavailable") == v.isNull("proof"))
        ) { "HQ_STORE_WORK_ENTITLEMENT_INVALID_RESPONSE" }
        if (!v.isNull("proof")) proof(v.getJSONObject("proof"))
        return v
    }

    /**
     * Returns next only after both proofs pass full verification and next does not move backwards
     * from previous.
     */
    fun retain(previous: JSONObject?, next: JSONObject): JSONObject {
        proof(next)
        if (previous != null) {
            proof(
                previous
            )
            val old = previous.getJSONObject("payload")
            val value = next.getJSONObject("payload")
            // Organization, store and destination must match, and sequence and issuedAt must not
            // decrease. An equal sequence needs byte-identical canonical proofs, so sequence 5
            // followed by a different proof with sequence 5 fails.
            require(
                old.getString("organizationId") == value.getString("organizationId") &&
                    old.getString("storeId") == value.getString("storeId") &&
                    old.getString("destinationId") == value.getString("destinationId") &&
                    value.getLong("sequence") >= old.getLong("sequence") &&
                    Instant.parse(value.getString("issuedAt")) >= Instant.parse(old.getString("issuedAt")) &&
                    (value.getLong("sequence") != old.getLong("sequence") || PairedHubProtocol.canonicalJson(previous) == PairedHubProtocol.canonicalJson(next))
            ) { "HQ_STORE_WORK_ENTITLEMENT_STALE" }
            // Once a policy other than not_applicable has been seen, the next payload must carry a
            // devicePolicy.
            if (old.has("devicePolicy") && old.getJSONObject("devicePolicy").getString("state") != "not_applicable") {
                require(value.has("devicePolicy")) { "HQ_STORE_WORK_ENTITLEMENT_STALE" }
                val oldPolicy = old.getJSONObject("devicePolicy")
                val nextPolicy = value.getJSONObject("devicePolicy")
                // A paid period is identified by periodId, and any other period by capturedAt.
                val samePeriod = oldPolicy.optString("periodKind", "") == nextPolicy.optString("periodKind", "") && if (oldPolicy.optString("periodKind", "") == "paid") oldPolicy.optString("periodId", "") == nextPolicy.optString("periodId", "") else oldPolicy.optString("capturedAt", "") == nextPolicy.optString("capturedAt", "")
                // Within the same period, a configured policy cannot go back to a state that is
                // not configured; a new period lifts this rule.
                require(!samePeriod || oldPolicy.getString("state") != "configured" || nextPolicy.getString("state") == "configured") { "HQ_STORE_WORK_ENTITLEMENT_STALE" }
            }
        }
        return next
    }
}
