/*
 * Decides whether offline benefit authority still holds: the active and stored authorizations must
 * be the same record field by field, and a recovery record, if present, must name both identities
 * and a legacy staff list that excludes the active staff, with no emergency proof on either side.
 */
package kr.co.branonia.charting.demo

import org.json.JSONObject

object BenefitAuthorityPolicy {
    fun current(
        recovery: JSONObject?,
        active: LocalOfflineAuthorization?,
        stored: LocalOfflineAuthorization?,
    ): Boolean {
        if (active == null || stored == null || active.id != stored.id ||
            active.staffId != stored.staffId ||
            active.realmId != stored.realmId ||
            active.storeId != stored.storeId ||
            active.deviceId != stored.deviceId ||
            active.role != stored.role ||
            active.authVersion != stored.authVersion ||
            active.issuedAt != stored.issuedAt ||
            active.resumeSecret != stored.resumeSecret
        ) return false
        if (recovery == null) return true
        // Both recovery identities must be present.
        if (recovery.optString("authorityInstanceId").isBlank() ||
            recovery.optString("recoveryRegistrationId").isBlank()
        ) return false
        // A missing or non-array legacyStaffIds rejects, while an empty array passes the
        // membership check.
        val legacy = recovery.optJSONArray("legacyStaffIds") ?: return false
        // Without emergency proofs, the active staff id must not be one of the legacy ids.
        return active.emergencyProof == null && stored.emergencyProof == null &&
            (0 until legacy.length()).none { legacy.optString(it) == active.staffId }
    }
}
