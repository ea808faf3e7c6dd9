/*
 * Pure rules over local auth state: a generation counter that wraps instead of overflowing, a
 * check that both a generation and an authorization id still match, and two session gates. The
 * gates differ only in that the install gate also accepts an active grant when there is no active
 * authorization.
 */
package kr.co.branonia.charting.demo

internal object LocalAuthSessionPolicy {
    /**
     * Wraps to 1 rather than overflowing to Long.MIN_VALUE; e.g. Long.MAX_VALUE gives 1 and 7
     * gives 8.
     */
    fun nextGeneration(current: Long): Long =
        if (current == Long.MAX_VALUE) 1L else current + 1L

    fun isCurrent(
        expectedGeneration: Long,
        actualGeneration: Long,
        expectedAuthorizationId: String,
        actualAuthorizationId: String?,
    ): Boolean =
        expectedGeneration == actualGeneration && expectedAuthorizationId == actualAuthorizationId

    fun isLocalSessionActive(
        activeAuthorizationPresent: Boolean,
        identityProfileComplete: Boolean,
        logoutPending: Boolean,
        unpairConfirmationPending: Boolean,
        deviceRevoked: Boolean,
    ): Boolean =
        activeAuthorizationPresent &&
            identityProfileComplete &&
            !logoutPending &&
            !unpairConfirmationPending &&
            !deviceRevoked

    fun isCachedPackageInstallAllowed(
        activeAuthorizationPresent: Boolean,
        activeGrantPresent: Boolean,
        identityProfileComplete: Boolean,
        logoutPending: Boolean,
        unpairConfirmationPending: Boolean,
        deviceRevoked: Boolean,
    ): Boolean =
        (activeAuthorizationPresent || activeGrantPresent) &&
            identityProfileComplete &&
            !logoutPending &&
            !unpairConfirmationPending &&
            !deviceRevoked
}
