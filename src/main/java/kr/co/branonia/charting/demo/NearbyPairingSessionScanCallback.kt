/*
 * Handles BLE scan results for a nearby pairing session. The first usable advertisement stops the
 * scan, arms the GATT timeout and starts an LE GATT connection whose events go to the session's
 * GATT callback. A scan failure fails the session.
 */
package kr.co.branonia.charting.demo

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings

class NearbyPairingSessionScanCallback(
    private val owner: PairedHubPlugin.NearbyPairingSession,
    private val plugin: PairedHubPlugin
) : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        // compareAndSet lets only the first result through. Later single or batch results return
        // at once, and so does a result that arrives after the session finished.
        if (!owner.foundAdvertisement.compareAndSet(false, true) || owner.finished.get()) return
        owner.stopScanning()
        owner.handler.postDelayed(
            owner.gattTimeout,
            BLE_GATT_OPERATION_TIMEOUT_MS
        )
        // autoConnect false makes a direct connection attempt, and TRANSPORT_LE forces a
        // low-energy link.
        owner.gatt = result.device.connectGatt(
            plugin.activity,
            false,
            owner.gattCallback,
            BluetoothDevice.TRANSPORT_LE
        )
        if (owner.gatt == null) owner.fail("BLUETOOTH_GATT_CONNECT_FAILED")
    }

    override fun onBatchScanResults(results: List<ScanResult>) {
        // Only the first result in a batch is used; the rest would be rejected by the flag anyway.
        results.firstOrNull()?.let { onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it) }
    }

    override fun onScanFailed(errorCode: Int) {
        owner.fail("BLUETOOTH_SCAN_FAILED")
    }
}
