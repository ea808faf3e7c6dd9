// Part of the store hub stand-in: the nearby BLE bootstrap. It builds the value the hub's BLE
// peripheral serves (the peripheral itself is a device; the OS stand-in, AndroidOs.bleHub, stands in
// for it with Robolectric's Bluetooth shadows) and answers the device's first, prefix-pinned TLS request for that code.
package kr.co.branonia.charting.demo.hub

import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class StoreHubNearby(private val hub: StoreHub) {
    private val issued = ConcurrentHashMap<String, StoreHub.Code>()

    fun register() = hub.handleUnsigned(OFFER_PATH) { body ->
        val code = issued[body.optString("codeId")] ?: throw HubError(403, "INVALID_PAIRING_CODE")
        JSONObject().put("ok", true).put("pairingQr", hub.qrV2(code))
    }

    /** The 8-byte SHA-256 prefix of the hub's SPKI. */
    fun spkiPrefix(): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(hub.certificateX509.publicKey.encoded).copyOf(8)

    /** Issues a code for BLE: SPKI prefix ‖ UTF-8 `{endpoint, codeId, pairingCode}`. */
    fun payload(): ByteArray {
        val code = hub.issueCode()
        issued[code.codeId] = code
        val json = JSONObject().put("endpoint", hub.endpoint).put("codeId", code.codeId).put("pairingCode", code.pairingCode)
        return spkiPrefix() + json.toString().toByteArray(Charsets.UTF_8)
    }

    companion object {
        const val OFFER_PATH = "/pair/v3/nearby/offer"
    }
}
