// Part of the store hub stand-in: the emergency delegation that the staff directory's answer carries,
// signed with the hub's TLS key. The asking device is the approver device, the first active director
// the approving staff member.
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
    private var snapshotRevision = -1L
    private var snapshot = ""
    private var issuedAt = ""

    /** The signed delegation for [device], or null while the store has no active director. */
    @Synchronized
    fun delegation(device: Device): JSONObject? {
        val staff = hub.staff.filter { it.optString("employmentState") == "active" && it.optString("storeId") == hub.storeId }
        val approver = staff.firstOrNull { it.optString("role") == "director" } ?: return null
        val approverDevice = JSONObject()
            .put("id", device.id)
            .put("grantEpoch", 0)
            .put("publicKeySpki", "-----BEGIN PUBLIC KEY-----\n" +
                Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(device.publicKey.encoded) +
                "\n-----END PUBLIC KEY-----")
        // A new revision (and issue time) whenever the delegated staff or the device's key changes.
        val current = JSONArray(staff).toString() + approverDevice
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
            .put("delegationId", "delegation_${device.id}_$delegationEpoch")
            .put("delegationEpoch", delegationEpoch)
            .put("snapshotRevision", snapshotRevision)
            .put("issuedAt", issuedAt)
            .put("scope", JSONArray().put("prepare-existing-staff-local"))
            .put("approverStaff", JSONObject(approver.toString()))
            .put("approverDevice", approverDevice)
            .put("staffMembers", JSONArray(staff.map { JSONObject(it.toString()) }))
            .put("devices", JSONArray().put(JSONObject(approverDevice.toString())))
        return EmergencyLocalProtocol.sign(payload) { input ->
            PairedHubProtocol.base64Url(Signature.getInstance("SHA256withECDSA").apply {
                initSign(key)
                update(input)
            }.sign())
        }
    }
}
