/*
 * Pure checks that decide store access from a recorded proof and local work from an authorizer's
 * scope.
 */
package kr.co.branonia.charting.demo

/** Pure policy deciding shop presence proofs and local work access. */
internal object ShopPresencePolicy {
    data class Proof(val scope: String, val network: Long, val boot: Int)

    fun permitsLocalWork(registeredScope: String?, authorizedScope: String?): Boolean =
        !registeredScope.isNullOrBlank() && registeredScope == authorizedScope

    /**
     * Network 0 marks an absent proof, and boot must match exactly.
     */
    fun permits(
        proof: Proof?,
        scope: String?,
        boot: Int,
        wifiNetworks: Set<Long>,
    ): Boolean = proof != null && !scope.isNullOrBlank() &&
        proof.scope == scope && boot >= 0 && proof.boot == boot &&
        proof.network != 0L && proof.network in wifiNetworks
}
