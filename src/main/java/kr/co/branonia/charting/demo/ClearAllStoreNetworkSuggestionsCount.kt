/*
 * Returns how many Wi-Fi network suggestions this app currently has registered.
 */
package kr.co.branonia.charting.demo

import android.net.wifi.WifiManager
import android.os.Build

internal class ClearAllStoreNetworkSuggestionsCount(
    private val manager: WifiManager
) : () -> Int {
    override fun invoke(): Int {
        // getNetworkSuggestions exists only from API 30 (R), so older devices get
        // UnsupportedOperationException instead of a missing-method failure.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            throw UnsupportedOperationException()
        }
        return manager.getNetworkSuggestions().size
    }
}
