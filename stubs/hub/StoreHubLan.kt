// Part of the store hub stand-in: LAN approval, where the hub's PC operator opens a session, compares
// the six-digit code with the device's and approves; the device then gets a pairing bootstrap.
package kr.co.branonia.charting.demo.hub

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import kr.co.branonia.charting.demo.LanApprovalProtocol
import kr.co.branonia.charting.demo.PairedHubProtocol
import org.json.JSONObject

/**
 * Keeps at most one LAN approval session, replaced on each open(), which fixes a session id, a
 * five-minute expiry and a hash committing to a server nonce. The device's hello must carry an EC
 * key matching its fingerprint and be signed by it; if that check fails, the key is dropped again.
 * Reveal must open the device's commitment and then fixes the transcript hash that code() turns
 * into the operator's code. The device's confirm and the operator's approve() may come in either
 * order, since settle() marks the session approved only once both have happened, and only then
 * does status hand out the pairing bootstrap. request() checks the session id, action, device id
 * and signature on each device call; before a hello no key is stored, so every signature fails,
 * and a passed expiry only sets the state to expired.
 */
class StoreHubLan(private val hub: StoreHub) {
    private class Session(val base: JSONObject, val serverCommit: String, val serverNonce: String) {
        var state = "waiting"
        var hello: JSONObject? = null
        var key: PublicKey? = null
        var transcript = ""
        var deviceConfirmed = false
        var bootstrap: String? = null
    }

    private val random = SecureRandom()
    private val authorityInstanceId = "authority_" + token()
    private var session: Session? = null

    fun register() {
        hub.handleUnsigned(LanApprovalProtocol.INFO_PATH) { info() }
        hub.handleUnsigned(LanApprovalProtocol.HELLO_PATH) { hello(it) }
        hub.handleUnsigned(LanApprovalProtocol.REVEAL_PATH) { reveal(it) }
        hub.handleUnsigned(LanApprovalProtocol.CONFIRM_PATH) { request(it, "confirm").also { s -> s.deviceConfirmed = true; settle(s) }.let(::status) }
        hub.handleUnsigned(LanApprovalProtocol.STATUS_PATH) { status(request(it, "status")) }
    }

    /** The PC operator opens a session for one device; it lasts five minutes. */
    @Synchronized
    fun open(): String {
        val base = JSONObject()
            .put("protocol", LanApprovalProtocol.PROTOCOL)
            .put("sessionId", "lan_" + token())
            .put("expiresAt", Instant.now().plusSeconds(300).truncatedTo(ChronoUnit.SECONDS).toString())
            .put("realmId", hub.realmId)
            .put("storeId", hub.storeId)
            .put("authorityInstanceId", authorityInstanceId)
            .put("hubSpkiSha256", hub.spkiSha256)
        val serverNonce = LanApprovalProtocol.randomNonce()
        val commit = sha256Hex(JSONObject(base.toString()).put("type", "bc-lan-server-commit-v1").put("serverNonce", serverNonce))
        session = Session(base, commit, serverNonce)
        return base.getString("sessionId")
    }

    /** The code the PC shows once the device revealed its nonce. */
    @Synchronized
    fun code(): String? = session?.transcript?.takeIf { it.isNotEmpty() }?.let(LanApprovalProtocol::sas)

    /** The PC operator saw the same code on the device and approves it. */
    @Synchronized
    fun approve() {
        val current = session ?: throw HubError(404, "LAN_APPROVAL_NOT_OPEN")
        if (current.state !in setOf("comparison", "waiting_for_pc")) throw HubError(409, "LAN_APPROVAL_NOT_READY")
        current.bootstrap = hub.qrV2(hub.issueCode())
        settle(current)
        if (current.state != "approved") current.state = "waiting_for_pc"
    }

    @Synchronized
    private fun info(): JSONObject {
        val current = session ?: throw HubError(404, "LAN_APPROVAL_NOT_OPEN")
        return JSONObject(current.base.toString()).put("ok", true).put("state", current.state)
            .put("endpoint", hub.endpoint).put("serverCommit", current.serverCommit)
    }

    @Synchronized
    private fun hello(envelope: JSONObject): JSONObject {
        val current = session ?: throw HubError(404, "LAN_APPROVAL_NOT_OPEN")
        if (current.state != "waiting") throw HubError(409, "LAN_APPROVAL_IN_PROGRESS")
        val payload = envelope.optJSONObject("payload") ?: throw HubError(400, "LAN_APPROVAL_INVALID_REQUEST")
        val key = runCatching {
            val pem = payload.getString("publicKeyPem").replace(Regex("-----[A-Z ]+-----|\\s"), "")
            KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(pem)))
        }.getOrElse { throw HubError(400, "LAN_APPROVAL_INVALID_KEY") }
        if ("sha256:" + PairedHubProtocol.sha256Base64Url(key.encoded) != payload.optString("publicKeyFingerprint")) {
            throw HubError(400, "LAN_APPROVAL_INVALID_KEY")
        }
        current.key = key
        current.hello = payload
        try {
            request(envelope, "hello")
        } catch (error: HubError) {
            current.key = null
            current.hello = null
            throw error
        }
        current.state = "committed"
        return JSONObject(current.base.toString()).put("ok", true).put("state", "committed").put("endpoint", hub.endpoint)
            .put("serverCommit", current.serverCommit).put("serverNonce", current.serverNonce)
    }

    /** The device's nonce must open its commitment; both sides then hash the same transcript. */
    @Synchronized
    private fun reveal(envelope: JSONObject): JSONObject {
        val current = request(envelope, "reveal")
        if (current.state != "committed") throw HubError(409, "LAN_APPROVAL_INVALID_STATE")
        val hello = current.hello!!
        val clientNonce = envelope.getJSONObject("payload").optString("clientNonce")
        val context = LanApprovalProtocol.clientContext(
            LanApprovalProtocol.ServerInfo(current.base, hub.endpoint, current.serverCommit, current.base.getString("expiresAt")),
            hello.getString("deviceId"), hello.getString("publicKeyFingerprint"), hello.getString("mode"),
            hello.optString("previousHubSpkiSha256"),
        )
        val commit = runCatching { LanApprovalProtocol.clientCommit(context, clientNonce) }.getOrNull()
        if (commit != hello.getString("clientCommit")) throw HubError(409, "LAN_APPROVAL_COMMIT_MISMATCH")
        current.transcript = LanApprovalProtocol.transcriptHash(context, commit, clientNonce, current.serverNonce)
        current.state = "comparison"
        return JSONObject().put("ok", true).put("state", "comparison").put("sessionId", current.base.getString("sessionId"))
            .put("expiresAt", current.base.getString("expiresAt")).put("transcriptHash", current.transcript)
    }

    /** Checks the envelope: this session, the action, the device's signature and the expiry. */
    private fun request(envelope: JSONObject, action: String): Session {
        val current = session ?: throw HubError(404, "LAN_APPROVAL_SESSION_NOT_FOUND")
        val payload = envelope.optJSONObject("payload") ?: throw HubError(400, "LAN_APPROVAL_INVALID_REQUEST")
        if (payload.optString("sessionId") != current.base.getString("sessionId")) throw HubError(404, "LAN_APPROVAL_SESSION_NOT_FOUND")
        if (payload.optString("action") != action || payload.optString("type") != LanApprovalProtocol.REQUEST_TYPE) {
            throw HubError(400, "LAN_APPROVAL_INVALID_REQUEST")
        }
        if (current.hello != null && payload.optString("deviceId") != current.hello!!.optString("deviceId")) {
            throw HubError(403, "LAN_APPROVAL_SESSION_MISMATCH")
        }
        val signature = envelope.optString("signature")
        val valid = signature.startsWith("p256-sha256:") && runCatching {
            Signature.getInstance("SHA256withECDSA").apply {
                initVerify(current.key)
                update(PairedHubProtocol.canonicalJson(payload).toByteArray(Charsets.UTF_8))
            }.verify(PairedHubProtocol.base64UrlDecode(signature.removePrefix("p256-sha256:")))
        }.getOrDefault(false)
        if (!valid) throw HubError(401, "LAN_APPROVAL_INVALID_SIGNATURE")
        if (!Instant.parse(current.base.getString("expiresAt")).isAfter(Instant.now())) current.state = "expired"
        return current
    }

    private fun settle(current: Session) {
        if (current.deviceConfirmed && current.bootstrap != null) current.state = "approved"
        else if (current.deviceConfirmed) current.state = "waiting_for_pc"
    }

    private fun status(current: Session): JSONObject {
        val answer = JSONObject().put("ok", true).put("sessionId", current.base.getString("sessionId")).put("state", current.state)
        if (current.state == "approved") answer.put("pairingBootstrap", current.bootstrap)
        return answer
    }

    private fun token(): String = PairedHubProtocol.base64Url(ByteArray(18).also(random::nextBytes))

    private fun sha256Hex(value: JSONObject): String =
        MessageDigest.getInstance("SHA-256")
            .digest(PairedHubProtocol.canonicalJson(value).toByteArray())
            .joinToString("") { "%02x".format(it) }
}
