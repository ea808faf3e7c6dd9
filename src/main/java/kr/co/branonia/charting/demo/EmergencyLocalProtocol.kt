/*
 * Builds and checks a three-part offline emergency authorization proof: a delegation signed by the
 * hub, a request signed by the target device, and a grant signed by the approver device. Each part
 * is a {payload, signature} envelope checked with SHA256withECDSA over a domain-prefixed canonical
 * JSON input. verifyProof chains verifyDelegation, verifyRequest and the grant check, so each
 * stage supplies the next stage's key. The pinned hub certificate vouches for the delegation, and
 * the delegation's device list supplies the request and grant keys. Other helpers track delegation
 * epoch and revision and staff observations inside caller-owned JSON objects. Failed checks throw
 * IllegalArgumentException whose message is an error code, while missing or mistyped fields
 * surface as org.json exceptions.
 */
package kr.co.branonia.charting.demo

import java.io.ByteArrayInputStream
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.X509EncodedKeySpec
import java.time.Duration
import java.time.Instant
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

object EmergencyLocalProtocol {
    private const val DOMAIN = "bc.emergency.v1"
    const val VERSION = 1
    const val DELEGATION_TYPE = "bc.emergency-delegation"
    const val REQUEST_TYPE = "bc.emergency-request"
    const val GRANT_TYPE = "bc.emergency-grant"
    const val PROOF_TYPE = "bc.emergency-proof"
    /**
     * 600 seconds. This is both the freshness window for a request and the longest allowed gap
     * between requestedAt and approvedAt.
     */
    const val REQUEST_TTL_SECONDS = 10L * 60L
    const val MAX_FILE_BYTES = 256 * 1024

    /**
     * Matches exactly 64 lowercase hex characters, the form sha256Hex produces, so an uppercase
     * commitment is rejected.
     */
    private val HEX_64 = Regex("^[0-9a-f]{64}$")

    /**
     * The signed envelope is a deep copy, while payload, approverStaff and approverDevice are the
     * objects read from the verified payload.
     */
    data class VerifiedDelegation(
        val signed: JSONObject,
        val payload: JSONObject,
        val approverStaff: JSONObject,
        val approverDevice: JSONObject,
    )

    /**
     * requestHash covers the whole signed envelope, signature included, so a grant is bound to one
     * exact signed request.
     */
    data class VerifiedRequest(
        val signed: JSONObject,
        val payload: JSONObject,
        val staff: JSONObject,
        val targetDevice: JSONObject,
        val requestHash: String,
    )

    data class VerifiedProof(
        val proof: JSONObject,
        val delegation: VerifiedDelegation,
        val request: VerifiedRequest,
        val grant: JSONObject,
    )

    /**
     * The bytes are the domain, the type and the canonical payload joined by newlines, for example
     * "bc.emergency.v1\nbc.emergency-grant\n{...}". The type prefix stops a signature made for one
     * type from verifying as another. PROOF_TYPE is excluded because the outer proof is never
     * signed.
     */
    fun signingInput(payload: JSONObject): ByteArray {
        val type = payload.getString("type")
        require(type in setOf(DELEGATION_TYPE, REQUEST_TYPE, GRANT_TYPE)) { "EMERGENCY_PROOF_INVALID" }
        return "$DOMAIN\n$type\n${PairedHubProtocol.canonicalJson(payload)}".toByteArray(Charsets.UTF_8)
    }

    /**
     * The payload is deep-copied through its string form, so later changes to the caller's object
     * do not alter what was signed. The signer must return base64url text, because verifySigned
     * decodes it that way.
     */
    fun sign(payload: JSONObject, signer: (ByteArray) -> String): JSONObject =
        JSONObject()
            .put("payload", JSONObject(payload.toString()))
            .put("signature", signer(signingInput(payload)))

    fun verifySigned(signed: JSONObject, expectedType: String, key: PublicKey): JSONObject {
        // The envelope must hold exactly these two keys, so any extra field rejects it.
        require(signed.keys().asSequence().toSet() == setOf("payload", "signature")) { "EMERGENCY_PROOF_INVALID" }
        val payload = signed.getJSONObject("payload")
        // Type and version are checked before any cryptography, which also keeps signingInput from
        // seeing a type it does not accept.
        require(payload.getString("type") == expectedType && payload.getInt("version") == VERSION) {
            "EMERGENCY_PROOF_INVALID"
        }
        val signature = decodeBase64Url(signed.getString("signature"))
        // The decoded signature must be 64 to 80 bytes. Any other length fails here, before the
        // verifier runs.
        require(signature.size in 64..80) { "EMERGENCY_PROOF_INVALID" }
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(key)
        verifier.update(signingInput(payload))
        require(verifier.verify(signature)) { "EMERGENCY_PROOF_INVALID" }
        return payload
    }

    /**
     * The key comes from the profile's certificate, and only after its SPKI hash matches the
     * pinned fingerprint.
     */
    fun verifyDelegation(signed: JSONObject, profile: PairedHubProtocol.DeviceProfile): VerifiedDelegation {
        val key = hubPublicKey(profile)
        val payload = verifySigned(signed, DELEGATION_TYPE, key)
        // Binds the delegation to this profile's realm, store and hub fingerprint. The epoch must
        // be positive, the revision must not be negative, and issuedAt must parse as an ISO-8601
        // instant.
        require(
            payload.getString("realmId") == profile.realmId &&
                payload.getString("storeId") == profile.storeId &&
                PairedHubProtocol.normalizeSpkiSha256Fingerprint(payload.getString("hubSpkiSha256")) == profile.spkiSha256 &&
                payload.getString("delegationId").isNotBlank() &&
                payload.getLong("delegationEpoch") > 0 &&
                payload.getLong("snapshotRevision") >= 0 &&
                runCatching { Instant.parse(payload.getString("issuedAt")) }.isSuccess,
        ) { "EMERGENCY_PROOF_INVALID" }
        val scope = payload.getJSONArray("scope")
        val scopeValues = (0 until scope.length()).map { scope.getString(it) }
        // The check compares sets, so repeating the single allowed scope passes, but any
        // additional or different value fails.
        require(scopeValues.toSet() == setOf("prepare-existing-staff-local")) { "EMERGENCY_PROOF_INVALID" }
        val approverStaff = payload.getJSONObject("approverStaff")
        // Only a director with a positive authVersion can act as approver.
        require(
            approverStaff.getString("role") == "director" &&
                approverStaff.getLong("authVersion") > 0,
        ) { "EMERGENCY_PROOF_INVALID" }
        val approverDevice = payload.getJSONObject("approverDevice")
        require(
            approverDevice.getString("id").isNotBlank() &&
                approverDevice.getLong("grantEpoch") >= 0,
        ) { "EMERGENCY_PROOF_INVALID" }
        // Parsing here rejects a malformed approver key early; the key itself is parsed again in
        // verifyProof.
        publicKeyFromPem(approverDevice.getString("publicKeySpki"))
        // The approver staff member and device must both appear in the delegation's own lists.
        // They are matched by id only.
        require(findById(payload.getJSONArray("staffMembers"), approverStaff.getString("id")) != null) {
            "EMERGENCY_PROOF_INVALID"
        }
        require(findById(payload.getJSONArray("devices"), approverDevice.getString("id")) != null) {
            "EMERGENCY_PROOF_INVALID"
        }
        return VerifiedDelegation(JSONObject(signed.toString()), payload, approverStaff, approverDevice)
    }

    fun verifyRequest(
        signed: JSONObject,
        delegation: VerifiedDelegation,
        now: Instant,
        requireFresh: Boolean,
    ): VerifiedRequest {
        // This payload is read before verification only to choose the key. The same payload is
        // then verified with that key, so naming a device missing from the delegation fails.
        val untrustedPayload = signed.getJSONObject("payload")
        val targetDevice = findById(delegation.payload.getJSONArray("devices"), untrustedPayload.getString("targetDeviceId"))
            ?: throw IllegalArgumentException("EMERGENCY_PROOF_INVALID")
        val payload = verifySigned(signed, REQUEST_TYPE, publicKeyFromPem(targetDevice.getString("publicKeySpki")))
        // The request must match the delegation's realm, store and hub fingerprint. It also needs
        // a 32-byte nonce, an "offline_author_" id whose base64url body decodes to 32 bytes, and a
        // 64-hex commitment.
        require(
            payload.getString("realmId") == delegation.payload.getString("realmId") &&
                payload.getString("storeId") == delegation.payload.getString("storeId") &&
                payload.getString("hubSpkiSha256") == delegation.payload.getString("hubSpkiSha256") &&
                decodeBase64Url(payload.getString("requestNonce")).size == 32 &&
                payload.getString("offlineAuthorizationId").startsWith("offline_author_") &&
                decodeBase64Url(payload.getString("offlineAuthorizationId").removePrefix("offline_author_")).size == 32 &&
                HEX_64.matches(payload.getString("resumeSecretCommitment")),
        ) { "EMERGENCY_PROOF_INVALID" }
        val requestedAt = runCatching { Instant.parse(payload.getString("requestedAt")) }
            .getOrElse { throw IllegalArgumentException("EMERGENCY_PROOF_INVALID") }
        // When freshness is required, age must be between 0 and 600 s inclusive. For example,
        // requestedAt 12:00:00 passes at 12:10:00, expires at 12:10:01, and a future timestamp
        // fails because its age is negative.
        if (requireFresh) {
            val age = Duration.between(requestedAt, now)
            require(!age.isNegative && age <= Duration.ofSeconds(REQUEST_TTL_SECONDS)) { "EMERGENCY_REQUEST_EXPIRED" }
        }
        // Staff details come from the delegation snapshot, not from the request.
        val staff = findById(delegation.payload.getJSONArray("staffMembers"), payload.getString("staffId"))
            ?: throw IllegalArgumentException("EMERGENCY_PROOF_INVALID")
        require(staff.getString("role") in setOf("therapist", "director") && staff.getLong("authVersion") > 0) {
            "EMERGENCY_PROOF_INVALID"
        }
        // 위임 발급 이전에 만들어진 요청은 검토가 필요하다.
        val delegationIssued = Instant.parse(delegation.payload.getString("issuedAt"))
        // A request made at exactly the delegation's issuedAt still passes; only a strictly
        // earlier one needs review.
        require(!requestedAt.isBefore(delegationIssued)) { "EMERGENCY_PROOF_REVIEW_REQUIRED" }
        return VerifiedRequest(
            signed = JSONObject(signed.toString()),
            payload = payload,
            staff = staff,
            targetDevice = targetDevice,
            requestHash = sha256Hex(PairedHubProtocol.canonicalJson(signed).toByteArray(Charsets.UTF_8)),
        )
    }

    /**
     * expectedTargetDeviceId defaults to this device. Passing null skips the target check, for
     * example when checking a proof meant for another device.
     */
    fun verifyProof(
        proof: JSONObject,
        profile: PairedHubProtocol.DeviceProfile,
        now: Instant,
        requireFreshRequest: Boolean,
        expectedTargetDeviceId: String? = profile.deviceId,
    ): VerifiedProof {
        // The outer object must hold exactly these five keys, the same set that buildProof
        // produces.
        require(proof.keys().asSequence().toSet() == setOf("type", "version", "delegation", "request", "grant")) {
            "EMERGENCY_PROOF_INVALID"
        }
        require(proof.getString("type") == PROOF_TYPE && proof.getInt("version") == VERSION) {
            "EMERGENCY_PROOF_INVALID"
        }
        val delegation = verifyDelegation(proof.getJSONObject("delegation"), profile)
        val request = verifyRequest(proof.getJSONObject("request"), delegation, now, requireFreshRequest)
        if (expectedTargetDeviceId != null) {
            require(request.payload.getString("targetDeviceId") == expectedTargetDeviceId) { "EMERGENCY_PROOF_INVALID" }
        }
        // The grant must be signed by the approver device key that the delegation names.
        val grant = verifySigned(proof.getJSONObject("grant"), GRANT_TYPE, publicKeyFromPem(delegation.approverDevice.getString("publicKeySpki")))
        // Each grant field must equal the value derived from the verified request and delegation,
        // mirroring buildGrantPayload. A grant built there passes only while the request, the
        // staff entry and the target device's grantEpoch stay unchanged.
        require(
            grant.getString("delegationId") == delegation.payload.getString("delegationId") &&
                grant.getLong("delegationEpoch") == delegation.payload.getLong("delegationEpoch") &&
                grant.getString("requestHash") == request.requestHash &&
                grant.getString("staffProofHash") == staffProofHash(request.staff) &&
                grant.getString("targetDeviceId") == request.payload.getString("targetDeviceId") &&
                grant.getLong("targetDeviceGrantEpoch") == request.targetDevice.getLong("grantEpoch") &&
                grant.getString("staffId") == request.payload.getString("staffId") &&
                grant.getString("offlineAuthorizationId") == request.payload.getString("offlineAuthorizationId") &&
                grant.getString("resumeSecretCommitment") == request.payload.getString("resumeSecretCommitment") &&
                grant.getString("role") == request.staff.getString("role") &&
                grant.getLong("authVersion") == request.staff.getLong("authVersion") &&
                grant.getString("reason").trim().isNotBlank(),
        ) { "EMERGENCY_PROOF_INVALID" }
        // The approval time window does not depend on requireFreshRequest, so stored proofs stay
        // subject to it.
        val approvedAt = runCatching { Instant.parse(grant.getString("approvedAt")) }
            .getOrElse { throw IllegalArgumentException("EMERGENCY_PROOF_INVALID") }
        // Requires requestedAt ≤ approvedAt ≤ requestedAt+600 s and approvedAt ≤ now. With
        // requestedAt 12:00, an approval at 11:59 is invalid, while one at 12:11 or one later than
        // now needs review.
        require(!approvedAt.isBefore(Instant.parse(request.payload.getString("requestedAt")))) { "EMERGENCY_PROOF_INVALID" }
        require(!approvedAt.isAfter(Instant.parse(request.payload.getString("requestedAt")).plusSeconds(REQUEST_TTL_SECONDS))) {
            "EMERGENCY_PROOF_REVIEW_REQUIRED"
        }
        require(!approvedAt.isAfter(now)) { "EMERGENCY_PROOF_REVIEW_REQUIRED" }
        return VerifiedProof(JSONObject(proof.toString()), delegation, request, grant)
    }

    /**
     * A missing employmentState counts as active. The authVersion defaults differ (-1 and -2), so
     * an entry missing it on both sides never matches.
     */
    fun requireObservedStaffCurrent(observed: JSONObject?, delegated: JSONObject, expectedStoreId: String) {
        if (observed == null ||
            observed.optString("employmentState", "active") != "active" ||
            observed.optString("storeId") != expectedStoreId ||
            observed.optString("role") != delegated.optString("role") ||
            observed.optLong("authVersion", -1) != delegated.optLong("authVersion", -2)
        ) {
            throw IllegalArgumentException("EMERGENCY_PROOF_REVIEW_REQUIRED")
        }
    }

    /**
     * Works on a copy of existing and adds only staff not already present, tagged with the store
     * and as active. Entries already present are kept unchanged, including departed ones.
     */
    fun seedUnobservedStaff(existing: JSONObject?, staffMembers: JSONArray, storeId: String): JSONObject {
        val merged = JSONObject(existing?.toString() ?: "{}")
        for (index in 0 until staffMembers.length()) {
            val staff = staffMembers.getJSONObject(index)
            val staffId = staff.getString("id")
            if (!merged.has(staffId)) {
                merged.put(staffId, JSONObject(staff.toString())
                    .put("storeId", storeId)
                    .put("employmentState", "active"))
            }
        }
        return merged
    }

    /**
     * The current list is authoritative; if an id appears twice, the later entry wins.
     */
    fun mergeCompleteStaffObservation(previous: JSONObject?, current: JSONArray): JSONObject {
        val merged = JSONObject()
        for (index in 0 until current.length()) {
            val staff = current.getJSONObject(index)
            merged.put(staff.getString("id"), JSONObject(staff.toString()))
        }
        val previousObject = previous ?: JSONObject()
        // The keys are copied into a list before the loop, so iteration does not run over the live
        // key set.
        for (staffId in previousObject.keys().asSequence().toList()) {
            if (!merged.has(staffId)) {
                // 현재 목록에 없는 직원은 삭제하지 않고 퇴사 상태로 표시해 보존한다.
                merged.put(staffId, JSONObject(previousObject.getJSONObject(staffId).toString())
                    .put("employmentState", "departed")
                    .put("observationExcluded", true))
            }
        }
        return merged
    }

    /**
     * Epoch and revision are compared as a pair, epoch first. If the latest is (3,5), then (2,9)
     * and (3,4) need review, (3,6) passes, and (3,5) passes only while active and with the same or
     * a blank stored id. An empty state uses -1 and accepts any pair.
     */
    fun requireDelegationNotOlder(state: JSONObject, payload: JSONObject) {
        val delegationEpoch = payload.getLong("delegationEpoch")
        val snapshotRevision = payload.getLong("snapshotRevision")
        val latestEpoch = state.optLong("latestDelegationEpoch", -1)
        val latestRevision = state.optLong("latestSnapshotRevision", -1)
        if (delegationEpoch < latestEpoch || (delegationEpoch == latestEpoch && snapshotRevision < latestRevision)) {
            throw IllegalArgumentException("EMERGENCY_PROOF_REVIEW_REQUIRED")
        }
        if (delegationEpoch == latestEpoch && snapshotRevision == latestRevision) {
            // State without the flag counts as active.
            require(state.optBoolean("delegationActive", true)) { "EMERGENCY_PROOF_REVIEW_REQUIRED" }
            val latestId = state.optString("latestDelegationId")
            require(latestId.isBlank() || latestId == payload.getString("delegationId")) {
                "EMERGENCY_PROOF_REVIEW_REQUIRED"
            }
        }
    }

    /**
     * The state changes only for a strictly newer pair, so repeating the same delegation does not
     * reset an inactive flag set elsewhere. Run requireDelegationNotOlder first.
     */
    fun rememberNewerDelegation(state: JSONObject, payload: JSONObject) {
        val delegationEpoch = payload.getLong("delegationEpoch")
        val snapshotRevision = payload.getLong("snapshotRevision")
        val latestEpoch = state.optLong("latestDelegationEpoch", -1)
        val latestRevision = state.optLong("latestSnapshotRevision", -1)
        if (delegationEpoch > latestEpoch || (delegationEpoch == latestEpoch && snapshotRevision > latestRevision)) {
            state.put("latestDelegationEpoch", delegationEpoch)
            state.put("latestSnapshotRevision", snapshotRevision)
            state.put("latestDelegationId", payload.getString("delegationId"))
            state.put("delegationActive", true)
        }
    }

    /**
     * Inputs are checked with the same size rules that verifyRequest applies later. The resume
     * secret appears only as its commitment, never in the payload, and the target is always this
     * device.
     */
    fun buildRequestPayload(
        profile: PairedHubProtocol.DeviceProfile,
        staffId: String,
        requestNonce: String,
        offlineAuthorizationId: String,
        resumeSecret: String,
        requestedAt: Instant,
    ): JSONObject {
        require(decodeBase64Url(requestNonce).size == 32 && decodeBase64Url(resumeSecret).size == 32 &&
            offlineAuthorizationId.startsWith("offline_author_") &&
            decodeBase64Url(offlineAuthorizationId.removePrefix("offline_author_")).size == 32) {
            "EMERGENCY_PROOF_INVALID"
        }
        return JSONObject()
            .put("type", REQUEST_TYPE)
            .put("version", VERSION)
            .put("realmId", profile.realmId)
            .put("storeId", profile.storeId)
            .put("hubSpkiSha256", profile.spkiSha256)
            .put("targetDeviceId", profile.deviceId)
            .put("staffId", staffId)
            .put("requestNonce", requestNonce)
            .put("offlineAuthorizationId", offlineAuthorizationId)
            .put("resumeSecretCommitment", resumeSecretCommitment(resumeSecret))
            .put("requestedAt", requestedAt.toString())
    }

    /**
     * Fields mirror the grant checks in verifyProof, and the reason is stored trimmed so it stays
     * non-blank there.
     */
    fun buildGrantPayload(
        request: VerifiedRequest,
        delegation: VerifiedDelegation,
        reason: String,
        approvedAt: Instant,
    ): JSONObject {
        require(reason.trim().isNotBlank()) { "REASON_REQUIRED" }
        return JSONObject()
            .put("type", GRANT_TYPE)
            .put("version", VERSION)
            .put("delegationId", delegation.payload.getString("delegationId"))
            .put("delegationEpoch", delegation.payload.getLong("delegationEpoch"))
            .put("requestHash", request.requestHash)
            .put("staffProofHash", staffProofHash(request.staff))
            .put("targetDeviceId", request.payload.getString("targetDeviceId"))
            .put("targetDeviceGrantEpoch", request.targetDevice.getLong("grantEpoch"))
            .put("staffId", request.payload.getString("staffId"))
            .put("role", request.staff.getString("role"))
            .put("authVersion", request.staff.getLong("authVersion"))
            .put("offlineAuthorizationId", request.payload.getString("offlineAuthorizationId"))
            .put("resumeSecretCommitment", request.payload.getString("resumeSecretCommitment"))
            .put("approvedAt", approvedAt.toString())
            .put("reason", reason.trim())
    }

    /**
     * Each part is deep-copied, and the result carries exactly the keys verifyProof requires.
     */
    fun buildProof(delegation: JSONObject, request: JSONObject, grant: JSONObject): JSONObject =
        JSONObject()
            .put("type", PROOF_TYPE).put("version", VERSION)
            .put("delegation", JSONObject(delegation.toString()))
            .put("request", JSONObject(request.toString()))
            .put("grant", JSONObject(grant.toString()))

    /**
     * Hashes the canonical JSON of the delegated staff entry, so any change to that entry changes
     * the hash.
     */
    fun staffProofHash(staff: JSONObject): String =
        sha256Hex(PairedHubProtocol.canonicalJson(staff).toByteArray(Charsets.UTF_8))

    /**
     * The decoded secret bytes are hashed, not the base64url text.
     */
    fun resumeSecretCommitment(resumeSecret: String): String =
        sha256Hex(decodeBase64Url(resumeSecret))

    /**
     * Each byte becomes two lowercase hex digits, so a 32-byte digest gives 64 characters that
     * HEX_64 accepts.
     */
    fun sha256Hex(value: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(value).joinToString("") { "%02x".format(it) }

    /**
     * Strips the PEM armor and all whitespace, so bare base64 also works. Decoding uses the
     * standard alphabet, not base64url. Decode or key-parse errors become EMERGENCY_PROOF_INVALID,
     * and only EC keys are accepted.
     */
    fun publicKeyFromPem(pem: String): PublicKey {
        val body = pem.trim()
            .removePrefix("-----BEGIN PUBLIC KEY-----")
            .removeSuffix("-----END PUBLIC KEY-----")
            .replace(Regex("\\s"), "")
        val der = runCatching { Base64.getDecoder().decode(body) }
            .getOrElse { throw IllegalArgumentException("EMERGENCY_PROOF_INVALID") }
        return runCatching {
            KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))
        }.getOrElse { throw IllegalArgumentException("EMERGENCY_PROOF_INVALID") }
    }

    /**
     * The certificate's SPKI hash must equal the pinned fingerprint before its key is used.
     */
    fun hubPublicKey(profile: PairedHubProtocol.DeviceProfile): PublicKey {
        val der = runCatching { Base64.getDecoder().decode(profile.certDerBase64) }
            .getOrElse { throw IllegalArgumentException("EMERGENCY_PROOF_INVALID") }
        val certificate = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(der)) as X509Certificate
        require(PairedHubProtocol.spkiSha256(certificate) == profile.spkiSha256) { "EMERGENCY_PROOF_INVALID" }
        return certificate.publicKey
    }

    /**
     * Returns the first entry with the matching id and skips non-object entries; returns null when
     * none match.
     */
    fun findById(array: JSONArray, id: String): JSONObject? {
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index)
            if (item != null && item.optString("id") == id) return item
        }
        return null
    }

    /**
     * Uses the URL-safe alphabet, and malformed input becomes EMERGENCY_PROOF_INVALID instead of
     * the decoder's own exception.
     */
    private fun decodeBase64Url(value: String): ByteArray =
        runCatching { Base64.getUrlDecoder().decode(value) }.getOrElse {
            throw IllegalArgumentException("EMERGENCY_PROOF_INVALID")
        }
}
