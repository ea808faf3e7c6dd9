/*
 * Decides unpairing cleanup from two pending flags, and runs suggestion removal through functions
 * the caller supplies. The network-cleanup flag outranks the policy-suggestion flag and also
 * blocks authentication. The policy flag blocks only requests for a new store network.
 */
package kr.co.branonia.charting.demo

/** Pure cleanup decisions for paired-session unpairing and policy suggestions. */
internal object PairedSessionCleanupPolicy {
    enum class Kind(
        val wireValue: String,
    ) {
        CONFIRMED_UNPAIR("confirmed_unpair"),
        LEGACY_POLICY("legacy_policy"),
    }

    data class SuggestionCleanupResult(
        val complete: Boolean,
        val removalStatus: Int?,
        val appOwnedSuggestionCount: Int?,
    )

    fun cleanupKind(
        networkCleanupPending: Boolean,
        policySuggestionCleanupPending: Boolean,
    ): Kind? =
        when {
            /**
             * Network cleanup is checked first, so when both flags are true the result is
             * CONFIRMED_UNPAIR.
             */
            networkCleanupPending -> Kind.CONFIRMED_UNPAIR
            policySuggestionCleanupPending -> Kind.LEGACY_POLICY
            else -> null
        }

    fun authenticationEntryAllowed(networkCleanupPending: Boolean): Boolean =
        !networkCleanupPending

    /**
     * The path is refused only when both flags are true; a pending cleanup without a new-network
     * request is still allowed.
     */
    fun networkPathAllowed(
        policySuggestionCleanupPending: Boolean,
        requestsNewStoreNetwork: Boolean,
    ): Boolean =
        !policySuggestionCleanupPending || !requestsNewStoreNetwork

    /**
     * Remove app-owned suggestions. When removal does not report success, the remaining
     * count is read back (if supported) and cleanup is complete only when none remain.
     */
    fun attemptSuggestionCleanup(
        inventoryReadSupported: Boolean,
        successStatus: Int,
        removeAll: () -> Int,
        readAppOwnedSuggestionCount: () -> Int?,
    ): SuggestionCleanupResult {
        // If removeAll throws, the status becomes null, which never matches successStatus and so
        // takes the failure path.
        val removalStatus = runCatching(removeAll).getOrNull()
        if (removalStatus != successStatus) {
            if (!inventoryReadSupported) {
                return SuggestionCleanupResult(
                    complete = false,
                    removalStatus = removalStatus,
                    appOwnedSuggestionCount = null,
                )
            }
            // A read that throws gives null, and only a read-back of exactly 0 marks cleanup
            // complete.
            val remaining = runCatching(readAppOwnedSuggestionCount).getOrNull()
            return SuggestionCleanupResult(
                complete = remaining == 0,
                removalStatus = removalStatus,
                appOwnedSuggestionCount = remaining,
            )
        }
        return SuggestionCleanupResult(
            complete = true,
            removalStatus = removalStatus,
            appOwnedSuggestionCount = null,
        )
    }
}
