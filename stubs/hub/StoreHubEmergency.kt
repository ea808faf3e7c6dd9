// Part of the store hub stand-in: the store's emergency delegation that the staff directory's answer
// carries, signed with the hub's TLS key: one approver device (the first paired, unless a directive
// names another), every paired device listed with its key, the first active director approving.
package kr.co.branonia.charting.demo.hub

import java.security.PrivateKey
import java.security.Signature
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import kr.co.branonia.charting.demo.EmergencyLocalProtocol
import kr.co.branonia.charting.demo.PairedHubProtocol
import org.json.JSONArray
import org.json.JSONObject

class StoreHubEmergency(private val hub: StoreHub, private val key: PrivateKey) {
    /** Raise it to issue a delegation that supersedes every earlier one. */
    @Volatile var delegationEpoch = 1L
    /** The approver device; the first paired device when null. */
    @Volatile var approverDeviceId: String? = null
    private var snapshotRevision = -1L
    private var snapshot = ""
    private var issuedAt = ""

    private fun listed(device: Device) = JSONObject()
        .put("id", device.id)
        .put("grantEpoch", 0)
        .put("publicKeySpki", "-----BEGIN PUBLIC KEY-----\n" +
            Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(device.publicKey.encoded) +
            "\n-----END PUBLIC KEY-----")

    /** The store's signed delegation (the same for every device asking), or null while the store has no active director. */
    @Synchronized
    fun delegation(): JSONObject? {
        val staff = hub.staff.filter { it.optString("employmentState") == "active" && it.optString("storeId") == hub.storeId }
        val approver = staff.firstOrNull { it.optString("role") == "director" } ?: return null
        val paired = hub.pairedDevices()
        val approverDevice = (paired.firstOrNull { it.id == approverDeviceId } ?: paired.firstOrNull() ?: return null).let(::listed)
        val devices = JSONArray(paired.map(::listed))
        // A new revision (and issue time) whenever the delegated staff, the devices or their keys change.
        val current = JSONArray(staff).toString() + approverDevice + devices
        if (current != snapshot) {
            snapshot = current
            snapshotRevision += 1
            issuedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
        }
        val payload = JSONObject()
            .put("type", EmergencyLocalProtocol.DELEGATION_TYPE)
            .put("version", EmergencyLocalProtocol.VERSION)
            .put("realmId", hub.realmId)
            .put("storeId", hub.storeId)
            .put("hubSpkiSha256", hub.spkiSha256)
            .put("delegationId", "delegation_${hub.storeId}_$delegationEpoch")
            .put("delegationEpoch", delegationEpoch)
            .put("snapshotRevision", snapshotRevision)
            .put("issuedAt", issuedAt)
            .put("scope", JSONArray().put("prepare-existing-staff-local"))
            .put("approverStaff", JSONObject(approver.toString()))
            .put("approverDevice", approverDevice)
            .put("staffMembers", JSONArray(staff.map { JSONObject(it.toString()) }))
            .put("devices", devices)
        return EmergencyLocalProtocol.sign(payload) { input ->
            PairedHubProtocol.base64Url(Signature.getInstance("SHA256withECDSA").apply {
                initSign(key)
                update(input)
            }.sign())
        }
    }
}
