/*
 * Pairs through the nearby path. AndroidOs, attached to the page's activity, is given the hub's
 * nearby payload through bleHub, and hubPairNearby reads that payload and pairs with the hub. With
 * no payload, with a payload already used, or with a changed first byte, the request fails with
 * its own error.
 */
package kr.co.branonia.charting.demo

import kr.co.branonia.charting.demo.console.AndroidOs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NearbyPairingTest {
    private val page = Page()
    private val hub = page.hub
    private val os = AndroidOs().also { it.activity = page.activity }

    @After
    fun stop() {
        // The os is closed before the page whose activity it holds.
        os.close()
        page.close()
    }

    @Test
    fun nearbySessionPairsFromThePeripheralsPayload() {
        // Before bleHub sets a payload, the request reports Bluetooth as disabled.
        assertEquals("BLUETOOTH_DISABLED", page.send("hubPairNearby").optString("error"))
        os.bleHub(hub.nearby.payload())
        val answer = page.send("hubPairNearby")
        val profile = answer.getJSONObject("data").getJSONObject("profile")
        assertEquals(hub.endpoint, profile.getString("endpoint"))
        assertEquals(hub.spkiSha256, profile.getString("spkiSha256"))
        assertEquals(true, page.send("hubStaffDirectory").getBoolean("ok"))
        // A payload that has already paired is refused on a second try.
        assertEquals("PAIRING_CODE_USED", page.send("hubPairNearby").optString("error"))
    }

    @Test
    fun payloadWhosePrefixIsNotTheHubsFailsWithFingerprintMismatch() {
        // XOR with 0x01 flips the lowest bit of the first byte, so 0x3A becomes 0x3B and the
        // prefix no longer matches the hub's.
        os.bleHub(hub.nearby.payload().also { it[0] = (it[0].toInt() xor 0x01).toByte() })
        val answer = page.send("hubPairNearby")
        assertEquals("FINGERPRINT_MISMATCH", answer.optString("error"))
        assertEquals(false, page.send("hubPairingStatus").getJSONObject("data").getBoolean("paired"))
    }
}
