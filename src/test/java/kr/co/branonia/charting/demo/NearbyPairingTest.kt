package kr.co.branonia.charting.demo

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
class NearbyPairingTest {
    private val page = Page()
    private val hub = page.hub

    @After
    fun stop() = page.close()

    /**
     * Stands in for the hub's BLE peripheral: it advertises the provisioning service, accepts a GATT
     * connection and serves [payload] as the payload characteristic.
     */
    private fun peripheral(payload: ByteArray) {
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
        )
        val adapter: BluetoothAdapter = application.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice("02:11:22:33:44:55")
        (shadowOf(device) as ShadowBluetoothDevice).setGattConnectionInterceptor { gatt ->
            val service = BluetoothGattService(BLE_PROVISIONING_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            val characteristic = BluetoothGattCharacteristic(
                BLE_PROVISIONING_PAYLOAD_UUID, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ,
            )
            @Suppress("DEPRECATION")
            characteristic.value = payload
            service.addCharacteristic(characteristic)
            shadowOf(gatt).addDiscoverableService(service)
            // The link comes up after connectGatt returns, as it does over the air.
            Handler(Looper.getMainLooper()).post { gatt.connect() }
        }
        // Advertising data: flags, then the complete list of 128-bit service UUIDs (little-endian).
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(BLE_PROVISIONING_SERVICE_UUID.leastSignificantBits)
            .putLong(BLE_PROVISIONING_SERVICE_UUID.mostSignificantBits).array()
        val advertisement = byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid
        val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, advertisement) as ScanRecord
        @Suppress("DEPRECATION")
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, record, -50, 0L))
    }

    @Test
    fun nearbySessionPairsFromThePeripheralsPayload() {
        peripheral(hub.nearby.payload())
        val answer = page.send("hubPairNearby")
        val profile = answer.getJSONObject("data").getJSONObject("profile")
        assertEquals(hub.endpoint, profile.getString("endpoint"))
        assertEquals(hub.spkiSha256, profile.getString("spkiSha256"))
        assertEquals(true, page.send("hubPairingStatus").getJSONObject("data").getBoolean("paired"))
    }

    @Test
    fun payloadWhosePrefixIsNotTheHubsFailsWithFingerprintMismatch() {
        val payload = hub.nearby.payload().also { it[0] = (it[0].toInt() xor 0x01).toByte() }
        peripheral(payload)
        val answer = page.send("hubPairNearby")
        assertEquals("FINGERPRINT_MISMATCH", answer.optString("error"))
        assertEquals(false, page.send("hubPairingStatus").getJSONObject("data").getBoolean("paired"))
    }
}
