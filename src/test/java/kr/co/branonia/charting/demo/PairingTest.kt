/*
 * Drives device pairing through the page's IPC against a local StoreHub. The tests cover a
 * successful pair, the pairing status, unpairing with and without the hub's confirmation, the
 * refusals for a wrong code, a wrong fingerprint, an expired code and a malformed QR payload, and
 * reconnection after the hub has moved. Each test gets a new Page, so it starts with its own hub
 * and a freshly launched activity; @After stops that hub.
 */
package kr.co.branonia.charting.demo

import kr.co.branonia.charting.demo.hub.StoreHub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    /**
     * JUnit builds a new instance for each test method, so every test constructs its own Page and
     * hub here.
     */
    private val page = Page(StoreHub(discoveryPort = 43_183)) // the app asks on its fixed port
    private val hub = page.hub

    @After
    fun stop() = page.close()

    /**
     * Picks the error code out of an {ok:false, error} answer.
     */
    private fun error(answer: JSONObject) = answer.optString("error")

    @Test
    fun pairShowsTheProfileAndUnpairNeedsTheHubsConfirmation() {
        val paired = page.pair().getJSONObject("data")
        assertEquals(true, paired.getBoolean("paired"))
        val deviceId = paired.getJSONObject("profile").getString("deviceId")
        assertEquals(hub.endpoint, page.send("hubPairingStatus").getJSONObject("data").getJSONObject("profile").getString("endpoint"))

        // A wrong PIN refuses the unpair outright and leaves no confirmation pending, so the later
        // attempt starts from a clean state.
        val refused = page.send("hubUnpair", JSONObject().put("staffId", "staff_director").put("pin", "111111"))
        assertEquals("INVALID_PIN", error(refused))
        assertEquals(false, page.send("hubPairingStatus").getJSONObject("data").getBoolean("unpairConfirmationPending"))

        // With 246810 the hub confirms the unpair, and the hub's own record of the device shows it
        // revoked.
        val unpaired = page.send("hubUnpair", JSONObject().put("staffId", "staff_director").put("pin", "246810"))
        assertEquals(false, unpaired.getJSONObject("data").getBoolean("paired"))
        assertTrue(hub.device(deviceId)!!.revoked)
    }

    @Test
    fun pairingRefusesWrongCodeFingerprintExpiredCodeAndBadQr() {
        val code = hub.issueCode()
        fun pair(offer: String, pairingCode: String, fingerprint: String) = error(page.send("hubPair",
            JSONObject().put("pairingOffer", offer).put("pairingCode", pairingCode).put("displayedFingerprint", fingerprint)))
        assertEquals("INVALID_PAIRING_CODE", pair(hub.offer(code), "00000000", hub.spkiSha256))
        assertEquals("FINGERPRINT_MISMATCH", pair(hub.offer(code), code.pairingCode, "sha256:" + "A".repeat(43)))
        // A one-second lifetime followed by a 1.1 s sleep puts the check past expiry.
        val expiring = hub.issueCode(ttlSeconds = 1)
        Thread.sleep(1_100)
        assertEquals("PAIRING_CODE_EXPIRED", pair(hub.offer(expiring), expiring.pairingCode, hub.spkiSha256))
        assertEquals("QR_PAYLOAD_INVALID", error(page.send("hubPairScanned", JSONObject().put("payload", "bc-pair-v2.e30"))))
    }

    @Test
    fun reconnectFromTheV2QrFindsTheMovedHubByDiscovery() {
        val first = page.send("hubPairScanned", JSONObject().put("payload", hub.qrV2(hub.issueCode())))
        val deviceId = first.getJSONObject("data").getJSONObject("profile").getString("deviceId")
        // This QR is taken before the move, so it still names the old endpoint. With reconnect
        // set, the app must find the hub by discovery and keep the same deviceId instead of
        // pairing anew.
        val stale = hub.qrV2(hub.issueCode())
        val before = hub.endpoint
        hub.moveTo()
        val again = page.send("hubPairScanned", JSONObject().put("payload", stale).put("reconnect", true))
        val profile = again.getJSONObject("data").getJSONObject("profile")
        assertNotEquals(before, profile.getString("endpoint"))
        assertEquals(hub.endpoint, profile.getString("endpoint"))
        assertEquals(deviceId, profile.getString("deviceId"))
    }
}
