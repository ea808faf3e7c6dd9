/*
 * Collects the outcome of a store network request. An available network is stored and the waiting
 * latch is released. Unavailability releases the latch with nothing stored.
 */
package kr.co.branonia.charting.demo

import android.net.ConnectivityManager
import android.net.Network

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

internal class PairedHubPluginConnectStoreNetworkCallback(
    private val resolvedNetwork: AtomicReference<Network>,
    private val latch: CountDownLatch,
    private val plugin: PairedHubPlugin,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        resolvedNetwork.set(network)
        latch.countDown()
    }

    override fun onUnavailable() {
        latch.countDown()
    }

    override fun onLost(network: Network) {
        synchronized(plugin) {
            // Identity check: only the lease created with this callback is cleared, so a newer
            // lease is left in place.
            if (plugin.storeNetworkLease?.callback === this) {
                plugin.storeNetworkLease = null
            }
        }
    }
}
