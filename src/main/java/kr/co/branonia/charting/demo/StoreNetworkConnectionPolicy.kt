/*
 * Maps Wi-Fi and store-network facts, passed in as plain booleans, to a connection decision and a
 * reported status, each chosen by the first matching rule, so the order of branches sets the
 * priority. Nothing is stored between calls, and VERSION only feeds the cleanup check.
 */
package kr.co.branonia.charting.demo

internal object StoreNetworkConnectionPolicy {
  const val VERSION = 1

  enum class Decision {
    USE_PINNED_LAN,
    USE_ALREADY_CONNECTED_STORE_NETWORK,
    USE_CONCURRENT_STORE_NETWORK,
    USE_MANUAL_TEMPORARY_STORE_NETWORK,
    WIFI_DISABLED,
    STORE_NETWORK_UNAVAILABLE,
    INTERNET_PRESERVATION_REQUIRED,
  }

  enum class Status(val wireValue: String) {
    READY("ready"),
    AWAITING_NETWORK("awaiting_network"),
    WIFI_DISABLED("wifi_disabled"),
    CLEANUP_PENDING("cleanup_pending"),
  }

  /**
   * Disabled Wi-Fi wins over everything else; for example, Wi-Fi on, no pinned LAN, nothing
   * connected, a stored network, fallback allowed and no concurrent support gives
   * USE_MANUAL_TEMPORARY_STORE_NETWORK.
   */
  fun decide(
      wifiEnabled: Boolean,
      pinnedLanAvailable: Boolean,
      connectedStoreNetworkAvailable: Boolean,
      storedStoreNetworkAvailable: Boolean,
      concurrentLocalOnlySupported: Boolean,
      explicitStoreNetworkFallbackAllowed: Boolean,
  ): Decision = when {
    !wifiEnabled -> Decision.WIFI_DISABLED
    pinnedLanAvailable -> Decision.USE_PINNED_LAN
    connectedStoreNetworkAvailable -> Decision.USE_ALREADY_CONNECTED_STORE_NETWORK
    !storedStoreNetworkAvailable -> Decision.STORE_NETWORK_UNAVAILABLE
    // Joining a stored store network, whether concurrently or temporarily, needs explicit fallback
    // permission.
    !explicitStoreNetworkFallbackAllowed -> Decision.INTERNET_PRESERVATION_REQUIRED
    concurrentLocalOnlySupported -> Decision.USE_CONCURRENT_STORE_NETWORK
    explicitStoreNetworkFallbackAllowed -> Decision.USE_MANUAL_TEMPORARY_STORE_NETWORK
    else -> Decision.INTERNET_PRESERVATION_REQUIRED
  }

  // Stored network metadata from before the current version needs one cleanup pass.
  fun needsSuggestionCleanup(
      storedVersion: Int,
      legacyAutoJoinRecorded: Boolean,
      storedNetworkMetadataPresent: Boolean,
      cleanupPending: Boolean,
  ): Boolean = cleanupPending ||
      legacyAutoJoinRecorded ||
      (storedVersion < VERSION && storedNetworkMetadataPresent)

  fun status(
      wifiEnabled: Boolean,
      pinnedNetworkConnected: Boolean,
      cleanupPending: Boolean,
  ): Status = when {
    // A pending cleanup is reported even when Wi-Fi is off or the pinned network is connected.
    cleanupPending -> Status.CLEANUP_PENDING
    !wifiEnabled -> Status.WIFI_DISABLED
    pinnedNetworkConnected -> Status.READY
    else -> Status.AWAITING_NETWORK
  }
}
