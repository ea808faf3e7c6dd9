/*
 * Handles GATT events for a nearby pairing session in order: connect, discover services, read the
 * provisioning payload characteristic. The read bytes go to owner.handlePayload, which also
 * receives the status. The characteristic found during discovery is stored on the session so the
 * bond retry can read it again. Each failed step calls owner.fail with its own code.
 */
package kr.co.branonia.charting.demo

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile

class NearbyPairingSessionGattCallback(
    private val owner: PairedHubPlugin.NearbyPairingSession
) : BluetoothGattCallback() {
    override fun onConnectionStateChange(
        connection: BluetoothGatt,
        status: Int,
        newState: Int
    ) {
        // Success with any other new state is ignored. Any disconnect fails the session, whatever
        // its status.
        if (status == BluetoothGatt.GATT_SUCCESS &&
            newState == BluetoothProfile.STATE_CONNECTED
        ) {
            if (!connection.discoverServices()) {
                owner.fail("BLUETOOTH_GATT_SERVICE_FAILED")
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            owner.fail("BLUETOOTH_GATT_CONNECT_FAILED")
        }
    }

    override fun onServicesDiscovered(connection: BluetoothGatt, status: Int) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            owner.fail("BLUETOOTH_GATT_SERVICE_FAILED")
            return
        }
        // Stays null if either the service or the characteristic is missing, which is treated as a
        // payload failure below.
        owner.payloadCharacteristic = connection
            .getService(BLE_PROVISIONING_SERVICE_UUID)
            ?.getCharacteristic(BLE_PROVISIONING_PAYLOAD_UUID)
        val characteristic = owner.payloadCharacteristic
        // readCharacteristic returning false means the read was not started, so no callback will
        // follow.
        if (characteristic == null || !connection.readCharacteristic(characteristic)) {
            owner.fail("BLUETOOTH_GATT_PAYLOAD_FAILED")
        }
    }

    /**
     * Before API 33, Android delivers reads here with the bytes on characteristic.value; newer
     * versions use the overload below, which passes the bytes directly.
     */
    @Deprecated("API 33 compatibility")
    @Suppress("DEPRECATION")
    override fun onCharacteristicRead(
        connection: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        owner.handlePayload(status, characteristic.value)
    }

    override fun onCharacteristicRead(
        connection: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int
    ) {
        owner.handlePayload(status, value)
    }
}
