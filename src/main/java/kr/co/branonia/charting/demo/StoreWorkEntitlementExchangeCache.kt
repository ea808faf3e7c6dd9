package kr.co.branonia.charting.demo

import kr.co.branonia.charting.demo.StoreWorkEntitlementCachePolicy as Policy
import org.json.JSONObject

/**
 * The store exchanges' records in the profile prefs, each bound to the scope it was made for
 * ([StoreWorkEntitlementCachePolicy]): the last confirmed proofs and statuses, the work
 * entitlement's store and actor denials and the device lease denial. A local-operation record is
 * only ever read here, never written.
 */
internal object StoreWorkEntitlementExchangeCache {
    /** The local-operation view when the record under LOCAL_OPERATION_KEY was made for [scope]; null otherwise. */
    fun invokeCachedLocalOperation(plugin: PairedHubPlugin, scope: JSONObject): JSONObject? =
        read(plugin, Policy.LOCAL_OPERATION_KEY)
            ?.takeIf { Policy.sameScope(it, scope) }
            ?.let { Policy.localOperationView() }

    /** The value kept under [key] for [scope], or null. */
    fun value(plugin: PairedHubPlugin, key: String, scope: JSONObject): JSONObject? =
        read(plugin, key)?.takeIf { Policy.sameScope(it, scope) }?.optJSONObject("value")

    fun keep(plugin: PairedHubPlugin, key: String, scope: JSONObject, value: JSONObject) =
        write(plugin, key, JSONObject().put("scope", scope).put("value", value))

    /** A confirmed entitlement proof replaces the last one and lifts the denials of its scopes. */
    @Synchronized
    fun confirm(plugin: PairedHubPlugin, base: JSONObject, actor: JSONObject, proof: JSONObject) {
        keep(plugin, Policy.PROOF_KEY, base, proof)
        if (Policy.sameScope(read(plugin, Policy.STORE_DENIAL_KEY), base)) write(plugin, Policy.STORE_DENIAL_KEY, null)
        write(plugin, Policy.ACTOR_DENIALS_KEY, Policy.removeActorDenial(read(plugin, Policy.ACTOR_DENIALS_KEY), actor))
    }

    /** The hub's refusal, kept for the actor (forbidden) or for the store (any other code). */
    @Synchronized
    fun deny(plugin: PairedHubPlugin, code: String, base: JSONObject, actor: JSONObject) {
        val record = Policy.actorDenialRecord(code, Policy.denialScope(code, base, actor))
        if (Policy.denialKey(code) == Policy.ACTOR_DENIALS_KEY) {
            write(plugin, Policy.ACTOR_DENIALS_KEY, Policy.putActorDenial(read(plugin, Policy.ACTOR_DENIALS_KEY), record))
        } else {
            write(plugin, Policy.STORE_DENIAL_KEY, record)
        }
    }

    /** The view while the hub cannot answer: a kept denial rules the kept proof out, and so does another actor's proof. */
    @Synchronized
    fun fallback(plugin: PairedHubPlugin, base: JSONObject, actor: JSONObject, code: String): JSONObject {
        val denial = read(plugin, Policy.STORE_DENIAL_KEY)?.takeIf { Policy.sameScope(it, base) }
            ?: Policy.matchingActorDenial(read(plugin, Policy.ACTOR_DENIALS_KEY), actor)
        val proof = value(plugin, Policy.PROOF_KEY, base)?.takeIf {
            it.optJSONObject("payload")?.optJSONObject("issuedBy")?.optString("staffId") == actor.getString("actorId")
        }
        return Policy.fallbackView(
            if (denial == null) proof else null,
            denial?.getString("code") ?: code,
            StoreWorkEntitlementExchangeView(plugin, base),
        )
    }

    /** The kept refusal of a lease renewal for the lease period [proof] names, or null. */
    fun leaseDenial(plugin: PairedHubPlugin, base: JSONObject, proof: JSONObject): JSONObject? =
        read(plugin, Policy.DEVICE_LEASE_DENIAL_KEY)?.takeIf { Policy.sameScope(it, Policy.deviceLeaseScope(base, proof)) }

    /** A renewal the hub did not allow is kept for its lease period; an allowed one lifts that. */
    @Synchronized
    fun leaseAnswered(plugin: PairedHubPlugin, base: JSONObject, proof: JSONObject, answer: JSONObject) {
        if (!answer.getBoolean("allowed")) {
            write(plugin, Policy.DEVICE_LEASE_DENIAL_KEY, Policy.deviceLeaseDenialRecord(answer.getString("reason"), base, proof))
        } else if (leaseDenial(plugin, base, proof) != null) {
            write(plugin, Policy.DEVICE_LEASE_DENIAL_KEY, null)
        }
    }

    private fun read(plugin: PairedHubPlugin, key: String): JSONObject? =
        plugin.prefs.getString(key, null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    private fun write(plugin: PairedHubPlugin, key: String, record: JSONObject?) {
        val editor = plugin.prefs.edit()
        if (record == null) editor.remove(key) else editor.putString(key, record.toString())
        if (!editor.commit()) throw PairedHubPlugin.HubException("HQ_STORE_CACHE_FAILED")
    }
}
