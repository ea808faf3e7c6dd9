/*
 * Drives Bluetooth bonding for a nearby pairing session as a self-rescheduling poll on the session
 * handler. Each run maps the device's bond state onto NearbyBondPolicy states and asks the policy
 * for the next action, using elapsed realtime. It then waits and polls again, requests a bond,
 * re-reads the payload characteristic with a fresh GATT timeout, or fails the session with a
 * specific code.
 */
package kr.co.branonia.charting.demo

import android.bluetooth.BluetoothDevice
import android.os.SystemClock

class NearbyPairingSessionBondRetry(
    private val owner: PairedHubPlugin.NearbyPairingSession
) : Runnable {
    override fun run() {
        // Runs that were already posted become no-ops once the session has finished.
        if (owner.finished.get()) return
        // owner.fail returns Unit, so a missing connection or characteristic ends this run after
        // failing.
        val connection = owner.gatt ?: return owner.fail("BLUETOOTH_GATT_CONNECT_FAILED")
        val characteristic = owner.payloadCharacteristic
            ?: return owner.fail("BLUETOOTH_GATT_PAYLOAD_FAILED")
        // Any state other than bonding or bonded, including BOND_NONE, counts as STATE_NONE.
        val bondState = when (connection.device.bondState) {
            BluetoothDevice.BOND_BONDING -> NearbyBondPolicy.STATE_BONDING
            BluetoothDevice.BOND_BONDED -> NearbyBondPolicy.STATE_BONDED
            else -> NearbyBondPolicy.STATE_NONE
        }
        // elapsedRealtime is monotonic, so policy timeouts are not affected by wall-clock changes.
        when (owner.bondPolicy.nextAction(bondState, SystemClock.elapsedRealtime())) {
            NearbyBondPolicy.Action.WAIT -> owner.handler.postDelayed(this, BLE_BOND_POLL_INTERVAL_MS)
            NearbyBondPolicy.Action.REQUEST_BOND -> {
                // createBond returns false when bonding cannot start. The policy turns that result
                // into FAIL_START, which ends the session, or into another poll.
                val requested = connection.device.createBond()
                when (owner.bondPolicy.recordCreateBondResult(
                    requested,
                    SystemClock.elapsedRealtime()
                )) {
                    NearbyBondPolicy.Action.FAIL_START ->
                        owner.fail("BLUETOOTH_BOND_START_FAILED")
                    else ->
                        owner.handler.postDelayed(this, BLE_BOND_POLL_INTERVAL_MS)
                }
            }
            NearbyBondPolicy.Action.RETRY_READ -> {
                // The pending timeout is removed before it is re-posted, so only one timeout is
                // armed and it covers this read alone.
                owner.handler.removeCallbacks(owner.gattTimeout)
                owner.handler.postDelayed(
                    owner.gattTimeout,
                    BLE_GATT_OPERATION_TIMEOUT_MS
                )
                // false means the read was not queued; a queued read's result arrives through the
                // GATT callback.
                if (!connection.readCharacteristic(characteristic)) {
                    owner.fail("BLUETOOTH_GATT_PAYLOAD_FAILED")
                }
            }
            NearbyBondPolicy.Action.FAIL_CANCELLED ->
                owner.fail("BLUETOOTH_BOND_CANCELLED")
            NearbyBondPolicy.Action.FAIL_TIMEOUT ->
                owner.fail("BLUETOOTH_BOND_TIMEOUT")
            NearbyBondPolicy.Action.FAIL_START ->
                owner.fail("BLUETOOTH_BOND_START_FAILED")
            else -> Unit
        }
    }
}
