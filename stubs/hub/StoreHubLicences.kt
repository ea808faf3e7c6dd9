// Part of the store hub stand-in (see StoreHub.kt), answering as a hub with no grant: the store plan
// has no grant and its issue is refused, the store trial has not started and its start is refused,
// work is not entitled, and the device lease and usage are not allowed (the app and trial packages:
// StoreHubPackages.kt). Plan and entitlement proofs are signed by a licence authority key made once per run.
// Synthetic data only.
package kr.co.branonia.charting.demo.hub

import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Date
import java.util.concurrent.atomic.AtomicLong
import kr.co.branonia.charting.demo.PairedHubProtocol
import kr.co.branonia.charting.demo.StorePlanGrantProtocol
import kr.co.branonia.charting.demo.StoreTrialProtocol
import kr.co.branonia.charting.demo.StoreWorkEntitlementProtocol
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registers handlers that answer as a hub with nothing to grant. A plan issue is refused, and
 * other plan actions get a signed proof with a null grant. A trial start is refused, with a code
 * that tells whether the actor is a director on staff, and other trial actions report not_started.
 * Work entitlement returns a signed proof that denies every operation, lease renewal and usage
 * status report not allowed, and lease release answers not found. Each handler first passes
 * licenceRequest, which checks scope, the device grant and the fixed contract flags, and turns any
 * failed protocol check into a 400. Proofs are signed with one EC key per run, and their sequence
 * numbers are taken from a single clock-seeded counter that all hubs share.
 */
fun StoreHub.serveLicences() {
    handle(StorePlanGrantProtocol.PATH) { device, body ->
        val request = licenceRequest(device, body) { StorePlanGrantProtocol.request(it) }
        if (request.getString("action") == "issue") throw HubError(403, "HQ_STORE_PLAN_UNAVAILABLE")
        val payload = proofPayload("BC-STORE-PLAN-PROOF-1", device, request).put("grant", JSONObject.NULL)
        JSONObject().put("ok", true).put("proof", LicenceAuthority.proof("BC-STORE-PLAN-SIGNATURE-1", payload))
    }
    handle(StoreTrialProtocol.PATH) { device, body ->
        val request = licenceRequest(device, body) {
            StoreTrialProtocol.validate(JSONObject().put("expected", JSONObject()).put("request", it))
        }
        if (request.getString("action") == "start") {
            val director = staff.any { it.optString("id") == body.optString("requestActorId") && it.optString("role") == "director" }
            throw HubError(403, if (director) "HQ_STORE_TRIAL_UNAVAILABLE" else "HQ_STORE_TRIAL_DIRECTOR_REQUIRED")
        }
        val status = JSONObject()
            .put("schema", "BC-STORE-TRIAL-1")
            .put("organizationId", organizationId())
            .put("storeId", centralStoreId())
            .put("storeName", "Demo store")
            .put("checkedAt", Instant.now().toString())
            .put("trial", JSONObject.NULL)
            .put("phase", "not_started")
        JSONObject().put("ok", true).put("status", status)
    }
    handle(StoreWorkEntitlementProtocol.PATH) { device, body ->
        val request = licenceRequest(device, body) { StoreWorkEntitlementProtocol.request(it) }
        val actorId = body.getString("requestActorId")
        val member = staff.first { it.optString("id") == actorId }
        val decision = JSONObject()
            .put("allowed", false)
            .put("reason", "entitlement_unavailable")
            .put("mode", "unavailable")
            .put("planId", JSONObject.NULL)
            .put("trialPhase", "not_started")
            .put("grantId", JSONObject.NULL)
            .put("grantRevision", JSONObject.NULL)
            .put("trialEndsAt", JSONObject.NULL)
            .put("operationRevision", JSONObject.NULL)
            .put("allowedOperations", JSONArray())
        val payload = proofPayload("BC-STORE-WORK-ENTITLEMENT-PROOF-1", device, request)
            .put("issuedBy", JSONObject()
                .put("staffId", actorId)
                .put("accountId", "acct_$actorId")
                .put("role", member.getString("role"))
                .put("authorizationVersion", member.getLong("authVersion")))
            .put("decision", decision)
        JSONObject().put("ok", true).put("proof", LicenceAuthority.proof("BC-STORE-WORK-ENTITLEMENT-SIGNATURE-1", payload))
    }
    listOf(StoreWorkEntitlementProtocol.LEASE_RENEW_PATH, StoreWorkEntitlementProtocol.DEVICE_USAGE_STATUS_PATH).forEach { path ->
        handle(path) { device, body ->
            licenceRequest(device, body) { it }
            JSONObject()
                .put("ok", true)
                .put("contractVersion", 1)
                .put("realmId", realmId)
                .put("storeId", storeId)
                .put("deviceId", device.id)
                .put("allowed", false)
                .put("reason", "entitlement_unavailable")
                .put("expiresAt", JSONObject.NULL)
        }
    }
    handle(StoreWorkEntitlementProtocol.LEASE_RELEASE_PATH) { device, body ->
        licenceRequest(device, body) { it }
        throw HubError(404, "LEASE_NOT_FOUND")
    }
    packages.register()
}

/** A signed-in staff member's synthetic request of this device; [check] vets the inner request. */
private fun StoreHub.licenceRequest(device: Device, body: JSONObject, check: (JSONObject) -> JSONObject): JSONObject {
    checkLicenceBody(device, body)
    val request = body.optJSONObject("request") ?: throw HubError(400, "INVALID_REQUEST")
    return try {
        check(request)
    } catch (e: Exception) {
        throw HubError(400, "INVALID_REQUEST")
    }
}

internal fun StoreHub.checkLicenceBody(device: Device, body: JSONObject) {
    checkScope(device, body)
    requireGrant(device, body)
    if (body.opt("contractVersion") != 1 || body.opt("syntheticDataOnly") != true || body.opt("realCustomerDataAllowed") != false) {
        throw HubError(400, "INVALID_REQUEST")
    }
}

private fun StoreHub.organizationId() = "org_$realmId"

internal fun StoreHub.centralStoreId() = "hq_$storeId"

/** The fields a plan and an entitlement proof share, issued now for five minutes. */
private fun StoreHub.proofPayload(schema: String, device: Device, request: JSONObject): JSONObject {
    val issuedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS)
    val destination = MessageDigest.getInstance("SHA-256")
        .digest("$realmId\n$storeId\n${device.id}".toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    return JSONObject()
        .put("schema", schema)
        .put("audienceId", "aud_$storeId")
        .put("organizationId", organizationId())
        .put("storeId", centralStoreId())
        .put("destinationId", destination)
        .put("source", JSONObject()
            .put("realmId", realmId)
            .put("authorityInstanceId", "hub_$realmId")
            .put("localStoreId", storeId)
            .put("deviceId", device.id)
            .put("grantEpoch", 1)
            .put("keyFingerprint", LicenceAuthority.fingerprint))
        .put("linkRevision", 1)
        .put("sequence", LicenceAuthority.sequence.incrementAndGet())
        .put("request", request)
        .put("issuedAt", issuedAt.toString())
        .put("expiresAt", issuedAt.plusSeconds(300).toString())
}

/** The key that signs licence proofs, with its leaf certificate (valid an hour back to a day ahead). */
private object LicenceAuthority {
    private val random = SecureRandom()
    private val keyPair: KeyPair = KeyPairGenerator.getInstance("EC")
        .apply { initialize(ECGenParameterSpec("secp256r1"), random) }.generateKeyPair()
    private val certificate: X509Certificate = run {
        val now = Instant.now()
        val name = X500Name("CN=Store licence authority (synthetic)")
        val builder = JcaX509v3CertificateBuilder(
            name, BigInteger(64, random).add(BigInteger.ONE), Date.from(now.minus(Duration.ofHours(1))),
            Date.from(now.plus(Duration.ofDays(1))), name, keyPair.public,
        )
        JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.private)))
    }
    private val pem = "-----BEGIN CERTIFICATE-----\n" +
        Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(certificate.encoded) + "\n-----END CERTIFICATE-----"
    val fingerprint: String = PairedHubProtocol.spkiSha256(certificate)

    /** Proof sequences only grow, across hubs too. */
    val sequence = AtomicLong(System.currentTimeMillis())

    fun proof(signaturePrefix: String, payload: JSONObject): JSONObject {
        val signer = Signature.getInstance("SHA256withECDSA")
        signer.initSign(keyPair.private)
        signer.update("$signaturePrefix\n${PairedHubProtocol.canonicalJson(payload)}".toByteArray(Charsets.UTF_8))
        return JSONObject()
            .put("payload", payload)
            .put("certificatePem", pem)
            .put("signature", Base64.getEncoder().encodeToString(signer.sign()))
    }
}
