/*
 * Builds JSON scopes and records for cached store work-entitlement results and decides which view
 * to show without fresh data. A base scope holds the device identity, and actorScope and
 * deviceLeaseScope extend copies of it. Saved records carry a "scope", and sameScope matches them
 * through canonicalJson. The code HQ_STORE_WORK_ENTITLEMENT_FORBIDDEN goes to a per-actor "items"
 * list keyed by actor scope, and every other code goes to the store-wide key with the base scope.
 */
package kr.co.branonia.charting.demo

import org.json.JSONArray
import org.json.JSONObject

object StoreWorkEntitlementCachePolicy {
  const val STORE_DENIAL_KEY = "storeWorkEntitlementDenial"
  const val ACTOR_DENIALS_KEY = "storeWorkEntitlementActorDenials"
  const val PROOF_KEY = "storeWorkEntitlementProof"
  const val LOCAL_OPERATION_KEY = "storeWorkEntitlementLocalOperation"
  const val DEVICE_LEASE_DENIAL_KEY = "storeDeviceLeaseDenial"

  /**
   * A missing authority is stored as JSON null, so the key always exists and takes part in the
   * comparison.
   */
  fun baseScope(
    profile: PairedHubProtocol.DeviceProfile,
    authorityInstanceId: String?,
  ): JSONObject = JSONObject()
    .put("realmId", profile.realmId)
    .put("storeId", profile.storeId)
    .put("deviceId", profile.deviceId)
    .put("spki", profile.spkiSha256)
    .put("authority", authorityInstanceId ?: JSONObject.NULL)

  /**
   * Copies the base by reparsing its text, so adding actor fields leaves the caller's base scope
   * untouched.
   */
  fun actorScope(
    baseScope: JSONObject,
    actorId: String,
    role: String?,
    authorizationVersion: Long?,
  ): JSONObject = JSONObject(baseScope.toString())
    .put("actorId", actorId)
    .put("role", role ?: JSONObject.NULL)
    .put("authorizationVersion", authorizationVersion ?: JSONObject.NULL)

  fun denialKey(code: String): String =
    if (code == "HQ_STORE_WORK_ENTITLEMENT_FORBIDDEN") ACTOR_DENIALS_KEY else STORE_DENIAL_KEY

  /**
   * Picks the scope that matches the key denialKey chooses for the same code, keeping record and
   * lookup consistent.
   */
  fun denialScope(
    code: String,
    baseScope: JSONObject,
    actorScope: JSONObject,
  ): JSONObject = when (denialKey(code)) {
    ACTOR_DENIALS_KEY -> actorScope
    else -> baseScope
  }

  fun sameScope(saved: JSONObject?, scope: JSONObject): Boolean {
    // With no saved record or no scope object, nothing matches.
    val savedScope = saved?.optJSONObject("scope") ?: return false
    return PairedHubProtocol.canonicalJson(savedScope) == PairedHubProtocol.canonicalJson(scope)
  }

  fun actorDenialRecord(code: String, actorScope: JSONObject): JSONObject =
    JSONObject()
      .put("scope", actorScope)
      .put("code", code)

  fun matchingActorDenial(saved: JSONObject?, actorScope: JSONObject): JSONObject? {
    // Non-object entries are skipped, and the first match wins.
    val items = saved?.optJSONArray("items") ?: return null
    for (index in 0 until items.length()) {
      val item = items.optJSONObject(index) ?: continue
      if (sameScope(item, actorScope)) return item
    }
    return null
  }

  /**
   * Returns a new object in which the record replaces any entry with the same scope and goes last.
   * For [A, B] and a record scoped like A, the result is [B, record]. Non-object entries are
   * dropped.
   */
  fun putActorDenial(saved: JSONObject?, record: JSONObject): JSONObject {
    val items = saved?.optJSONArray("items") ?: JSONArray()
    val next = JSONArray()
    for (index in 0 until items.length()) {
      val item = items.optJSONObject(index) ?: continue
      if (!sameScope(item, record.getJSONObject("scope"))) next.put(item)
    }
    next.put(record)
    return JSONObject().put("items", next)
  }

  /**
   * Returns null when nothing was saved or no entries remain, so an empty list is never produced.
   */
  fun removeActorDenial(saved: JSONObject?, actorScope: JSONObject): JSONObject? {
    val items = saved?.optJSONArray("items") ?: return null
    val next = JSONArray()
    for (index in 0 until items.length()) {
      val item = items.optJSONObject(index) ?: continue
      if (!sameScope(item, actorScope)) next.put(item)
    }
    return next.takeIf { it.length() > 0 }?.let { JSONObject().put("items", it) }
  }

  /**
   * payload must hold organizationId, storeId and destinationId, or getString throws. Without a
   * devicePolicy, or with a blank periodKind, periodKind is "legacy" and the other policy fields
   * are JSON null.
   */
  fun deviceLeaseScope(baseScope: JSONObject, proof: JSONObject): JSONObject {
    val payload = proof.getJSONObject("payload")
    val policy = payload.optJSONObject("devicePolicy")
    return JSONObject(baseScope.toString())
      .put("organizationId", payload.getString("organizationId"))
      .put("centralStoreId", payload.getString("storeId"))
      .put("destinationId", payload.getString("destinationId"))
      .put("periodKind", policy?.optString("periodKind")?.takeIf { it.isNotBlank() } ?: "legacy")
      .put("periodId", policy?.opt("periodId") ?: JSONObject.NULL)
      .put("settingsRevision", policy?.opt("settingsRevision") ?: JSONObject.NULL)
      .put("capturedAt", policy?.opt("capturedAt") ?: JSONObject.NULL)
  }

  fun deviceLeaseDenialRecord(code: String, baseScope: JSONObject, proof: JSONObject): JSONObject =
    JSONObject()
      .put("scope", deviceLeaseScope(baseScope, proof))
      .put("code", code)

  fun localOperationView(): JSONObject =
    JSONObject()
      .put("freshness", "local_operation")
      .put("evidenceState", "local_operation")
      .put("proof", JSONObject.NULL)

  /**
   * A last confirmed proof always wins. Next comes the local operation view, and last the
   * unavailable view. The localOperation supplier is called only when there is no proof.
   */
  fun fallbackView(
    proof: JSONObject?,
    code: String,
    localOperation: () -> JSONObject?,
  ): JSONObject {
    if (proof != null) {
      return JSONObject()
        .put("freshness", "last_confirmed")
        .put("evidenceState", StoreWorkEntitlementProtocol.evidenceState(proof))
        .put("proof", proof)
    }
    // A pending paid confirmation skips the local operation view even when one exists.
    if (code != "HQ_STORE_PAID_CONFIRMATION_PENDING") {
      localOperation()?.let { return it }
    }
    return JSONObject()
      .put("freshness", "unavailable")
      .put("evidenceState", "unavailable")
      .put("proof", JSONObject.NULL)
  }
}
