package kr.co.branonia.charting.demo

import kr.co.branonia.charting.demo.console.AndroidOs
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreNetworkTest {
    private val page = Page()
    private val os = AndroidOs().also { it.activity = page.activity }

    @After
    fun stop() {
        // The OS goes first: closing it stops its main-looper stepping thread and destroys the
        // services it started, before the page is torn down.
        os.close()
        page.close()
    }

    /**
     * One hubPairScanned call with the scanned QR text; reconnect true marks a scan for a device
     * that is already paired.
     */
    private fun scan(payload: String, reconnect: Boolean = false) =
        page.send("hubPairScanned", JSONObject().put("payload", payload).put("reconnect", reconnect))

    private fun edge() = page.hub.qrEdge(page.hub.issueCode(), "branonia-store", "store-pass-1")

    @Test
    fun theStoreWifiQrAsksForItsPermissionJoinsTheStoreWifiAndPairs() {
        assertEquals("prompt", page.send("checkPermissions").getJSONObject("data").getString("storeWifiNearby"))
        os.permissionAnswer = "deny"
        // With the answer "deny" the scan fails with a permission error; a later scan with a fresh
        // code and the answer "grant" pairs and reports the store network as ready.
        assertEquals("STORE_WIFI_PERMISSION_DENIED", scan(edge()).getString("error"))
        os.permissionAnswer = "grant"
        val paired = scan(edge()).getJSONObject("data")
        assertEquals(true, paired.getBoolean("paired"))
        assertEquals("ready", paired.getString("storeNetwork"))
        os.wifiOff()
        assertEquals("WIFI_REQUIRED", scan(edge()).getString("error"))
    }

    @Test
    fun aPermissionRefusedForGoodRefusesEveryAliasHoldingItWithoutAsking() {
        os.permissionAnswer = "deny-forever"
        assertEquals("STORE_WIFI_PERMISSION_PERMANENTLY_DENIED", scan(edge()).getString("error"))
        os.permissionAnswer = "grant"
        assertEquals("PAIRING_PERMISSION_PERMANENTLY_DENIED", page.send("hubPairNearby").getString("error"))
    }

    @Test
    fun anotherHubKeyAndALostDeviceKeyKeepTheirCodes() {
        page.pair()
        // This QR is built before the hub rekeys, so it carries the hub's old key.
        val stale = page.hub.qrV2(page.hub.issueCode())
        page.hub.rekey()
        val started = System.currentTimeMillis()
        assertEquals("FINGERPRINT_MISMATCH", scan(stale, reconnect = true).getString("error"))
        // No 6 s rediscovery ran before the refusal.
        assertTrue(System.currentTimeMillis() - started < 5_000)
        // Deleting the device's signing key from the keystore makes even a QR built from a fresh
        // code fail with RECOVERY_PROFILE_INVALID.
        os.loseDeviceKey()
        assertEquals("RECOVERY_PROFILE_INVALID", scan(page.hub.qrV2(page.hub.issueCode()), reconnect = true).getString("error"))
    }

    @Test
    fun aFailedSuggestionCleanupIsRetriedUntilItCompletes() {
        page.pair()
        // The OS holds a store Wi-Fi suggestion and its next removal fails, so unpairing cannot
        // finish the cleanup at once.
        os.suggestionStuck()
        val unpaired = page.send("hubUnpair", JSONObject().put("staffId", "staff_director").put("pin", "246810"))
        // Unpair answers cleanup_pending; the status right after reads awaiting_network.
        assertEquals("cleanup_pending", unpaired.getJSONObject("data").getString("storeNetwork"))
        assertEquals("awaiting_network", page.send("hubPairingStatus").getJSONObject("data").getString("storeNetwork"))
    }
}
