/*
 * Tests emergency approval and edit leases between this device and a StoreSecondDevice on the same
 * hub double. twoDevices pairs this device, adds the second one, sets both staff PINs and signs
 * the director in; tests then send bridge commands here and call the second device directly. The
 * delegation tests change the hub's approver device and delegationEpoch, then refresh the staff
 * directory before acting.
 */
package kr.co.branonia.charting.demo

import java.time.Duration
import kr.co.branonia.charting.demo.hub.StoreSecondDevice
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TwoDeviceTest {
    private val page = Page()

    @After
    fun stop() = page.close()

    /**
     * Sends a command that carries a staff id and PIN, such as hubSetPin or hubSignIn.
     */
    private fun pin(cmd: String, staffId: String, pin: String) = page.send(cmd, JSONObject().put("staffId", staffId).put("pin", pin))

    /** This device pairs first (the hub's approver device), a second one joins; both staff members get a PIN. */
    private fun twoDevices(): StoreSecondDevice {
        page.pair()
        val second = StoreSecondDevice(page.hub)
        page.send("hubStaffDirectory")
        pin("hubSetPin", "staff_director", "135790")
        pin("hubSetPin", "staff_therapist", "246802")
        pin("hubSignIn", "staff_director", "135790")
        return second
    }

    /**
     * The director here approves a request text from the second device, giving a reason and
     * re-entering the PIN.
     */
    private fun approve(request: String, reason: String, pin: String) =
        page.send("hubEmergencyApprove", JSONObject().put("request", request).put("reason", reason).put("pin", pin))

    @Test
    fun theDirectorHereGrantsTheSecondDevicesRequest() {
        val second = twoDevices()
        // A blank reason is refused, and so is a request made with an 11-minute age.
        assertEquals("REASON_REQUIRED", approve(second.request("staff_therapist"), " ", "135790").getString("error"))
        assertEquals("EMERGENCY_REQUEST_EXPIRED",
            approve(second.request("staff_therapist", Duration.ofMinutes(11)), "visit", "135790").getString("error"))
        val request = second.request("staff_therapist")
        // The proof returned here verifies on the second device as the therapist's grant.
        val proof = approve(request, "the hub is down", "135790").getJSONObject("data").getString("proof")
        assertTrue(second.verify(proof).startsWith("staff_therapist (therapist)"))
        pin("hubSignIn", "staff_therapist", "246802")
        // Once the therapist is signed in here, approving the same request is FORBIDDEN.
        assertEquals("FORBIDDEN", approve(request, "visit", "246802").getString("error"))
    }

    /** The hub names the second device the approver; this device's therapist asks and the second device grants. */
    private fun secondDevicesProof(): String {
        val second = twoDevices()
        // The approver moves to the second device under a new delegation epoch, and the directory
        // call below picks up the change.
        page.hub.emergency.approverDeviceId = second.device.id
        page.hub.emergency.delegationEpoch += 1
        page.send("hubStaffDirectory")
        val request = page.send("hubEmergencyRequest", JSONObject().put("staffId", "staff_therapist")).getJSONObject("data").getString("request")
        return second.approve(request, "the hub is down")
    }

    @Test
    fun theSecondDevicesGrantMakesTheEmergencyAuthorizationTheSessionHere() {
        val proof = secondDevicesProof()
        // Completing with the proof makes the therapist this device's session actor.
        assertEquals(true, page.send("hubEmergencyComplete", JSONObject().put("proof", proof)).getBoolean("ok"))
        assertEquals("staff_therapist", page.send("hubSession").getJSONObject("data").getString("actorId"))
        // The pending request is used up.
        assertEquals("EMERGENCY_PROOF_INVALID", page.send("hubEmergencyComplete", JSONObject().put("proof", proof)).getString("error"))
    }

    @Test
    fun aProofUnderADelegationOlderThanTheKeptOneIsNotMadeTheSession() {
        val proof = secondDevicesProof()
        // Clearing the approver and bumping the epoch again leaves the proof under an older
        // delegation, so completion is held for review and the director stays signed in.
        page.hub.emergency.approverDeviceId = null
        page.hub.emergency.delegationEpoch += 1
        page.send("hubStaffDirectory")
        assertEquals("EMERGENCY_PROOF_REVIEW_REQUIRED", page.send("hubEmergencyComplete", JSONObject().put("proof", proof)).getString("error"))
        assertEquals("staff_director", page.send("hubSession").getJSONObject("data").getString("actorId"))
    }

    @Test
    fun anEditLeaseIsOneDevicesUntilItIsReleased() {
        page.signIn()
        val second = StoreSecondDevice(page.hub)
        val record = JSONObject().put("customerId", "cust_001").put("recordKind", "careRecord").put("recordId", "care_001")
        // A copy of the record with the action, plus leaseId only when one is given.
        fun request(action: String, leaseId: String? = null) = JSONObject(record.toString()).put("action", action).apply { leaseId?.let { put("leaseId", it) } }
        fun edit(action: String, leaseId: String? = null) = page.send("hubEditSession", JSONObject().put("request", request(action, leaseId)))
        // This device holds the lease, so the second device's acquire gets LEASE_CONFLICT.
        val lease = edit("acquire").getJSONObject("data").getJSONObject("lease").getString("leaseId")
        assertEquals("LEASE_CONFLICT", second.editSession(request("acquire")))
        // The second device's handoff request shows up on this device's next heartbeat.
        second.editSession(request("request-handoff", lease))
        assertEquals(true, edit("heartbeat", lease).getJSONObject("data").getJSONObject("lease").getBoolean("handoffRequested"))
        // Release clears the lease; after that a heartbeat gets LEASE_NOT_FOUND, and a release
        // without leaseId is INVALID_REQUEST.
        assertTrue(edit("release", lease).getJSONObject("data").isNull("lease"))
        assertEquals("LEASE_NOT_FOUND", edit("heartbeat", lease).getString("error"))
        assertEquals("INVALID_REQUEST", edit("release").getString("error"))
    }
}
