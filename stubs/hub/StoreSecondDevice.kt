// Stand-in for a second device of the shop (another tablet running the app), which these machines
// cannot have beside the console's: it registers with the hub stand-in as a paired device with its own
// key and plays the other side of the two-device flows with the app's own protocol calls: an emergency
// access request for one of its staff, the approver's grant (its director's PIN is checked on that
// device, which this stand-in does not run) and the proof check; and the edit leases of a record.
package kr.co.branonia.charting.demo.hub

import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.time.Duration
import java.time.Instant
import java.util.Base64
import kr.co.branonia.charting.demo.EmergencyLocalProtocol
import kr.co.branonia.charting.demo.PairedHubProtocol
import org.json.JSONObject

class StoreSecondDevice(private val hub: StoreHub) {
    private val keyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    val device: Device = hub.registerDevice(keyPair.public)
    private val random = SecureRandom()
    private var pendingSecret: String? = null

    private val profile: PairedHubProtocol.DeviceProfile
        get() = PairedHubProtocol.DeviceProfile(
            hub.endpoint, hub.realmId, Base64.getEncoder().encodeToString(hub.certificateX509.encoded), hub.spkiSha256, device.id, hub.storeId,
        )

    private fun sign(input: ByteArray): String = PairedHubProtocol.base64Url(
        Signature.getInstance("SHA256withECDSA").apply { initSign(keyPair.private); update(input) }.sign(),
    )

    private fun token() = PairedHubProtocol.base64Url(ByteArray(32).also(random::nextBytes))

    private fun delegation() = EmergencyLocalProtocol.verifyDelegation(
        hub.emergency.delegation() ?: throw IllegalStateException("EMERGENCY_PROVISIONING_UNAVAILABLE"), profile,
    )

    /** A signed emergency request of [staffId] on this device (made [age] ago), as JSON text for the approver device. */
    fun request(staffId: String, age: Duration = Duration.ZERO): String {
        val secret = token().also { pendingSecret = it }
        val payload = EmergencyLocalProtocol.buildRequestPayload(profile, staffId, token(), "offline_author_" + token(), secret, Instant.now().minus(age))
        return EmergencyLocalProtocol.sign(payload, ::sign).toString()
    }

    /** This device as the approver: the proof (JSON text) granting another device's [request] for [reason]. */
    fun approve(request: String, reason: String): String {
        val delegation = delegation()
        check(delegation.approverDevice.getString("id") == device.id) { "EMERGENCY_PROVISIONING_UNAVAILABLE" }
        val verified = EmergencyLocalProtocol.verifyRequest(JSONObject(request), delegation, Instant.now(), requireFresh = true)
        val grant = EmergencyLocalProtocol.sign(EmergencyLocalProtocol.buildGrantPayload(verified, delegation, reason, Instant.now()), ::sign)
        return EmergencyLocalProtocol.buildProof(delegation.signed, verified.signed, grant).toString()
    }

    /** Checks the approver's [proof] for this device's pending request: the staff member and reason it grants. */
    fun verify(proof: String): String {
        val verified = EmergencyLocalProtocol.verifyProof(JSONObject(proof), profile, Instant.now(), requireFreshRequest = true)
        check(verified.request.payload.getString("resumeSecretCommitment") ==
            EmergencyLocalProtocol.resumeSecretCommitment(pendingSecret ?: error("no pending request"))) { "EMERGENCY_PROOF_INVALID" }
        return "${verified.grant.getString("staffId")} (${verified.grant.getString("role")}) for \"${verified.grant.getString("reason")}\""
    }

    /** An edit-session action of this device's [actorId] at the hub: its answer or its refusal code. */
    fun editSession(request: JSONObject, actorId: String = "staff_therapist"): String = try {
        hub.editSessions.answer(device.id, actorId, request).toString()
    } catch (refused: HubError) {
        refused.code
    }
}
