/*
 * Makes pure checks on which parts of a paired identity are present. It reports whether the
 * identity is complete and which recovery-profile error code, if any, applies.
 */
package kr.co.branonia.charting.demo

internal object PairedIdentityPolicy {
    const val RECOVERY_PROFILE_INVALID = "RECOVERY_PROFILE_INVALID"

    fun isComplete(
        endpointPresent: Boolean,
        realmIdPresent: Boolean,
        certificatePresent: Boolean,
        spkiPinPresent: Boolean,
        deviceIdPresent: Boolean,
        signingKeyPresent: Boolean,
    ): Boolean =
        endpointPresent &&
            realmIdPresent &&
            certificatePresent &&
            spkiPinPresent &&
            deviceIdPresent &&
            signingKeyPresent

    /**
     * Only the signing-key flag matters here: the result is null when that key is present and
     * RECOVERY_PROFILE_INVALID otherwise.
     */
    fun recoveryProfileError(signingKeyPresent: Boolean): String? =
        if (signingKeyPresent) null else RECOVERY_PROFILE_INVALID
}
