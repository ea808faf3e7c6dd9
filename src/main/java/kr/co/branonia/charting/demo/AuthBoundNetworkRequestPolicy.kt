/*
 * Decides whether an authenticated network request may still run, by comparing a Fence captured
 * earlier (generation plus realm, device, store, actor and grant ids) with the current values.
 */
package kr.co.branonia.charting.demo

object AuthBoundNetworkRequestPolicy {
    data class Fence(
        val generation: Long,
        val realmId: String,
        val deviceId: String,
        val storeId: String,
        val actorId: String,
        val authGrantId: String,
    )

    // A capture may proceed only if the generation did not change while the grant was resolved.
    fun mayCaptureAfterGrantResolution(
        initialGeneration: Long,
        currentGeneration: Long,
    ): Boolean = initialGeneration == currentGeneration

    /**
     * True only when entry is allowed, the grant has not expired and all six fence fields equal
     * the current ones; a null current actor or grant id never matches, because the fence fields
     * are non-null.
     */
    fun isCurrent(
        fence: Fence,
        currentGeneration: Long,
        currentRealmId: String,
        currentDeviceId: String,
        currentStoreId: String,
        currentActorId: String?,
        currentAuthGrantId: String?,
        currentGrantExpired: Boolean,
        authenticationEntryAllowed: Boolean,
    ): Boolean = authenticationEntryAllowed &&
        !currentGrantExpired &&
        fence.generation == currentGeneration &&
        fence.realmId == currentRealmId &&
        fence.deviceId == currentDeviceId &&
        fence.storeId == currentStoreId &&
        fence.actorId == currentActorId &&
        fence.authGrantId == currentAuthGrantId
}
