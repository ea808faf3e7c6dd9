/*
 * Removes all of this app's Wi-Fi network suggestions by passing an empty list, and returns the
 * status code.
 */
package kr.co.branonia.charting.demo

import android.net.wifi.WifiManager

internal class ClearAllStoreNetworkSuggestionsCleanup(
    private val manager: WifiManager
) : () -> Int {
    override fun invoke(): Int = manager.removeNetworkSuggestions(emptyList())
}
