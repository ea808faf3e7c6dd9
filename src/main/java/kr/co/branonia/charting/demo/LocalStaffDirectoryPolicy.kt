/*
 * Tracks credential preparation per staff member inside a JSON root object, under
 * "credentialPreparation" keyed by staff id. preparationState turns credential availability and
 * the stored marker into a state string. reconcileCredentials drops "authorizations" entries that
 * no longer match the staff directory and marks each dropped id with "refresh_required" through
 * markRefreshRequired; credentialPrepared clears that marker. emptyDirectory builds a cached
 * directory with no staff for a device profile.
 */
package kr.co.branonia.charting.demo

import org.json.JSONArray
import org.json.JSONObject

internal object LocalStaffDirectoryPolicy {
  /**
   * An available credential always gives "ready"; otherwise only a stored "refresh_required"
   * survives, and any other previous value, including null, gives "first_use".
   */
  fun preparationState(credentialAvailable: Boolean, previous: String?): String {
    if (credentialAvailable) return "ready"
    return if (previous == "refresh_required") "refresh_required" else "first_use"
  }

  fun markRefreshRequired(root: JSONObject, staffId: String) {
    // The credentialPreparation object is created and stored in root on the first mark, so later
    // marks and credentialPrepared find it.
    val preparation = root.optJSONObject("credentialPreparation") ?: JSONObject().also {
      root.put("credentialPreparation", it)
    }
    preparation.put(staffId, "refresh_required")
  }

  fun credentialPrepared(root: JSONObject, staffId: String) {
    // Does nothing when the object or the staff id is absent.
    root.optJSONObject("credentialPreparation")?.remove(staffId)
  }

  fun reconcileCredentials(
    root: JSONObject,
    staffMembers: JSONArray,
    legacyStaffIds: Set<String>,
  ) {
    val credentials = root.optJSONObject("authorizations") ?: return
    // Array elements that are not objects are skipped, and a later entry with the same id replaces
    // an earlier one.
    val directory = (0 until staffMembers.length()).mapNotNull(staffMembers::optJSONObject)
      .associateBy { it.optString("id") }
    // Keys are copied to a list first because the loop removes entries from credentials, which
    // would break a live key iterator.
    for (staffId in credentials.keys().asSequence().toList()) {
      // Non-object values are skipped and left in place.
      val credential = credentials.optJSONObject(staffId) ?: continue
      val staff = directory[staffId]
      // Legacy credentials without a directory entry are kept; listed staff must match exactly.
      val valid = (staff == null && legacyStaffIds.contains(staffId)) || (staff != null && (
        staff.optString("employmentState") == "active" &&
          staff.optString("role") == credential.optString("role") &&
          staff.optString("storeId") == credential.optString("storeId") &&
          staff.optLong("authVersion", -1) == credential.optLong("authVersion", -2)
      ))
      // The different defaults (-1 and -2) make a missing authVersion on either side a mismatch.
      if (!valid) {
        markRefreshRequired(root, staffId)
        credentials.remove(staffId)
      }
    }
  }

  /**
   * lastHubVerifiedAt becomes JSON null when absent, so the key is always present.
   */
  fun emptyDirectory(
    profile: PairedHubProtocol.DeviceProfile,
    lastHubVerifiedAt: String?,
  ): JSONObject = JSONObject()
    .put("realmId", profile.realmId)
    .put("deviceId", profile.deviceId)
    .put("storeId", profile.storeId)
    .put("staffMembers", JSONArray())
    .put("cached", true)
    .put("lastHubVerifiedAt", lastHubVerifiedAt ?: JSONObject.NULL)
    .put("syntheticDataOnly", true)
    .put("realCustomerDataAllowed", false)
}
