/*
 * Checks the hubPrivacy request that puts the shop into emergency mode. The director must confirm
 * and give a correct PIN, a therapist is refused, and shopPresenceStatus reports the mode that
 * each step leaves behind.
 */
package kr.co.branonia.charting.demo

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EmergencyPrivacyTest {
    private val page = Page()

    @After
    fun stop() = page.close()

    private fun privacy(confirmed: Boolean, pin: String) =
        page.send("hubPrivacy", JSONObject().put("confirmed", confirmed).put("pin", pin))

    @Test
    fun theDirectorOnTheApproverDeviceStartsEmergencyModeWithThePin() {
        page.signIn("staff_director")
        assertEquals("INVALID_PIN", privacy(true, "000000").getString("error"))
        // A request with no pin field fails the same way as one with a wrong PIN.
        assertEquals("INVALID_PIN", page.send("hubPrivacy", JSONObject().put("confirmed", true)).getString("error"))
        val status = privacy(true, "135790").getJSONObject("data")
        assertEquals("emergency", status.getString("mode"))
        assertEquals("staff_director", status.getString("emergencyApproverId"))
        // The shop presence status shows the emergency as soon as the request succeeds.
        assertEquals("emergency", page.send("shopPresenceStatus").getJSONObject("data").getString("mode"))
        // Signing out ends the emergency of that session.
        page.send("hubSignOut")
        // After sign-out the mode is protected, not the emergency mode the session had set.
        assertEquals("protected", page.send("shopPresenceStatus").getJSONObject("data").getString("mode"))
    }

    @Test
    fun anUnconfirmedRequestAndATherapistAreRefused() {
        page.signIn("staff_therapist")
        // Confirmation is checked before role: even with the PIN the director used, the therapist
        // gets EMERGENCY_CONFIRMATION_REQUIRED.
        assertEquals("EMERGENCY_CONFIRMATION_REQUIRED", privacy(false, "135790").getString("error"))
        assertEquals("FORBIDDEN", privacy(true, "135790").getString("error"))
        assertEquals("local", page.send("shopPresenceStatus").getJSONObject("data").getString("mode"))
    }
}
