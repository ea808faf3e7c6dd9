/*
 * Walks the LAN approval exchange between the app and a test StoreHub. The hub opens approval, the
 * app discovers it, begins and completes a session and confirms, and the hub's approval then
 * appears in a poll as a pairing. Each action is valid only in its place in that order, which the
 * second test checks step by step.
 */
package kr.co.branonia.charting.demo

import kr.co.branonia.charting.demo.hub.StoreHub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanApprovalTest {
    private val page = Page(StoreHub(discoveryPort = 43_183)) // the app asks on its fixed port

    @After
    fun stop() = page.close()

    private fun lan(action: String, payload: JSONObject = JSONObject()) =
        page.send("hubLanApproval", JSONObject().put("action", action).put("payload", payload))

    @Test
    fun bothScreensShowTheSameCodeAndTheApprovedDevicePairs() {
        page.hub.lan.open()
        val candidate = lan("discover").getJSONObject("data").getJSONArray("candidates").getJSONObject(0)
        lan("begin", candidate)
        val code = lan("complete").getJSONObject("data").getString("code")
        assertEquals(page.hub.lan.code(), code)
        // Confirming on the device only waits; pairing follows the hub's approve and is seen
        // through poll.
        assertEquals("waiting_for_pc", lan("confirm").getJSONObject("data").getString("state"))
        page.hub.lan.approve()
        val approved = lan("poll").getJSONObject("data")
        assertEquals(true, approved.getJSONObject("pairing").getBoolean("paired"))
    }

    @Test
    fun stepsOutOfTheirSessionAreRefused() {
        // approve is not an action the app side can send.
        assertEquals("LAN_APPROVAL_INVALID_ACTION", lan("approve").getString("error"))
        assertEquals("LAN_APPROVAL_SESSION_NOT_FOUND", lan("complete").getString("error"))
        // Built by hand from the hub's own endpoint, realm and fingerprint instead of from
        // discovery.
        val hub = JSONObject().put("endpoint", page.hub.endpoint).put("realmId", page.hub.realmId).put("hubSpkiSha256", page.hub.spkiSha256)
        assertEquals("LAN_APPROVAL_NOT_OPEN", lan("begin", hub).getString("error"))
        page.hub.lan.open()
        lan("begin", hub)
        // A sessionId other than the one begin started is rejected.
        assertEquals("LAN_APPROVAL_SESSION_MISMATCH", lan("complete", JSONObject().put("sessionId", "lan_another1")).getString("error"))
    }
}
