/*
 * Decides whether locally cached customer data may be shown. Access is granted by a stored proof
 * that the paired device reached its pinned hub over a Wi-Fi network without VPN transport during
 * the current boot, by an audited emergency session, or by a local authorizer. A network callback
 * keeps the set of eligible Wi-Fi handles current, raises an epoch on each loss, and wipes the
 * proof when its network goes away. observePinned writes a proof only if the caller's epoch is
 * still current. State changes go through changed(), which raises revision and notifies listeners.
 * The busy-time calendar is stored and returned only under the current pairing scope.
 */
package kr.co.branonia.charting.demo

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.provider.Settings
import android.util.AtomicFile
import java.io.File
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONArray
import org.json.JSONObject

/** Fail-closed customer-data local cache gate tied to the pinned manager connection. */
internal class ShopPresenceGuard private constructor(private val context: Context) {
    /**
     * prefs holds the proof keys scope, network and boot, plus verifiedAt and the busy calendar.
     * profile is only read here, to derive the pairing scope.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("bc_shop_presence_v1", Context.MODE_PRIVATE)
    private val profile: SharedPreferences = context.getSharedPreferences("bc_paired_hub_profile_v1", Context.MODE_PRIVATE)
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    /**
     * A copy-on-write set lets listeners be added or removed while changed() iterates it outside
     * the monitor.
     */
    private val listeners = CopyOnWriteArraySet<() -> Unit>()
    /**
     * Holds the handles of networks that currently have Wi-Fi and no VPN transport, guarded by
     * this object's monitor.
     */
    private val wifi = mutableSetOf<Long>()
    /**
     * Incremented on every loss or downgrade, so observations taken before that event are rejected
     * by observePinned.
     */
    private var connectionEpoch = 0L
    /**
     * Raised by changed() and by status() when the mode differs, so callers can detect that status
     * may have changed.
     */
    private var revision = 1L
    private var emergency: Emergency? = null
    private var lastMode = ""
    @Volatile private var localAuthorizer: (() -> String?)? = null

    data class Emergency(
        val id: String,
        val scope: String,
        val actor: String,
        val authorization: String,
        val generation: Long,
    )

    init {
        refreshNetworks()
        /**
         * If the callback cannot be registered, the guard fails closed. The handle set is cleared
         * and the stored proof is dropped, so store mode needs a fresh observePinned.
         */
        val installed = runCatching {
            connectivity.registerNetworkCallback(
                NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
                object : ConnectivityManager.NetworkCallback() {
                    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                        synchronized(this@ShopPresenceGuard) {
                            // Losing Wi-Fi or gaining VPN transport is treated the same as losing
                            // the network.
                            if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                                connectionEpoch += 1
                                wifi.remove(network.networkHandle)
                                forgetNetwork(network.networkHandle)
                            } else wifi.add(network.networkHandle)
                        }
                        // Listeners run outside the monitor so they can call back into status()
                        // without holding the lock during the callback.
                        changed()
                    }
                    override fun onLost(network: Network) {
                        synchronized(this@ShopPresenceGuard) {
                            connectionEpoch += 1
                            wifi.remove(network.networkHandle)
                            forgetNetwork(network.networkHandle)
                        }
                        changed()
                    }
                },
            )
        }
        if (installed.isFailure) {
            synchronized(this) {
                wifi.clear()
                forgetNetwork(prefs.getLong("network", 0L))
            }
        }
    }

    /**
     * Returns -1 when the boot count is unavailable. observePinned then refuses to record a proof,
     * and permits rejects negative boots.
     */
    private fun boot(): Int = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)

    /**
     * Returns null while an unpair confirmation is pending, when local authorization is revoked,
     * or when any of the four keys is missing or blank. The return inside map exits scope()
     * itself. Otherwise the result is a JSON array string such as ["r","d","s","k"], which is
     * compared with the same string built in observePinned.
     */
    private fun scope(): String? = if (profile.getBoolean("unpairConfirmationPending", false) ||
        profile.getBoolean("localAuthorizationRevoked", false)) null else arrayOf("realmId", "deviceId", "storeId", "spkiSha256")
        .map { key -> profile.getString(key, null)?.takeIf(String::isNotBlank) ?: return null }
        .let { JSONArray(it).toString() }

    @Synchronized
    private fun refreshNetworks() {
        wifi.clear()
        runCatching {
            connectivity.allNetworks.forEach { network ->
                val capabilities = connectivity.getNetworkCapabilities(network)
                if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true &&
                    !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    wifi.add(network.networkHandle)
                }
            }
        }
    }

    /**
     * Yields no proof unless a scope was stored. The defaults (network 0, boot -1) make permits
     * fail.
     */
    private fun proof(): ShopPresencePolicy.Proof? = prefs.getString("scope", null)?.let {
        ShopPresencePolicy.Proof(it, prefs.getLong("network", 0L), prefs.getInt("boot", -1))
    }

    /**
     * Clears the proof only when it was recorded for this handle. commit writes synchronously, so
     * the wipe happens before changed() runs.
     */
    private fun forgetNetwork(handle: Long) {
        if (prefs.getLong("network", 0L) == handle) {
            prefs.edit().remove("scope").remove("network").remove("boot").commit()
        }
    }

    private fun changed() {
        synchronized(this) { revision += 1 }
        listeners.forEach { it() }
    }

    fun listen(listener: () -> Unit) {
        listeners += listener
    }

    fun unlisten(listener: () -> Unit) {
        listeners -= listener
    }

    /**
     * Replaces any previous authorizer.
     */
    fun attachLocalAuthorizer(authorizer: () -> String?) {
        localAuthorizer = authorizer
        changed()
    }

    /** Detaches only the caller that originally attached it. */
    fun detachLocalAuthorizer(authorizer: () -> String?) {
        if (localAuthorizer === authorizer) {
            localAuthorizer = null
            changed()
        }
    }

    fun authorizationChanged() = changed()

    @Synchronized
    fun networkEpoch(): Long = connectionEpoch

    /**
     * The caller should read networkEpoch() before connecting and pass it in here. The call is
     * silently ignored if any loss occurred since, if the profile differs from the stored pairing,
     * if the network is not eligible Wi-Fi, or if the boot count is unknown.
     */
    fun observePinned(profile: PairedHubProtocol.DeviceProfile, network: Network, expectedEpoch: Long) {
        synchronized(this) {
            refreshNetworks()
            val active = JSONArray(listOf(profile.realmId, profile.deviceId, profile.storeId, profile.spkiSha256)).toString()
            if (connectionEpoch != expectedEpoch || scope() != active ||
                network.networkHandle !in wifi || boot() < 0) return
            val value = ShopPresencePolicy.Proof(active, network.networkHandle, boot())
            // Skips the rewrite when nothing changed and no emergency is active. Any other
            // successful observation also ends an active emergency.
            if (proof() == value && emergency == null) return
            val committed = prefs.edit()
                .putString("scope", active)
                .putLong("network", value.network)
                .putInt("boot", value.boot)
                .putString("verifiedAt", Instant.now().toString())
                .commit()
            // A failed commit throws IllegalStateException rather than leaving the proof
            // unrecorded unnoticed.
            check(committed) { "DEVICE_SECURITY_FAILED" }
            endEmergency("store_connection_restored")
        }
        changed()
    }

    @Synchronized
    fun status(): JSONObject {
        refreshNetworks()
        val current = scope()
        val allowed = ShopPresencePolicy.permits(proof(), current, boot(), wifi)
        val localAuthorized = ShopPresencePolicy.permitsLocalWork(
            current,
            runCatching { localAuthorizer?.invoke() }.getOrNull(),
        )
        // An emergency from another pairing scope is ignored for this status but not cleared.
        val session = emergency?.takeIf { it.scope == current }
        // Precedence is store, then emergency, then local, then protected.
        val mode = when {
            allowed -> "store"
            session != null -> "emergency"
            localAuthorized -> "local"
            else -> "protected"
        }
        // A mode change raises revision without notifying listeners.
        if (mode != lastMode) {
            lastMode = mode
            revision += 1
        }
        return JSONObject()
            .put("available", true)
            .put("protected", !allowed && !localAuthorized && session == null)
            .put("localWorkSupported", true)
            .put("mode", mode)
            .put("revision", revision)
            .put("emergencySessionId", session?.id ?: JSONObject.NULL)
            .put("lastVerifiedAt", prefs.getString("verifiedAt", null) ?: JSONObject.NULL)
    }

    fun requireVisible() {
        check(!status().getBoolean("protected")) { "SHOP_CUSTOMER_DATA_PROTECTED" }
    }

    @Synchronized
    fun startEmergency(actor: String, authorization: String, generation: Long): Emergency {
        val activeScope = checkNotNull(scope()) { "UNPAIRED" }
        val next = Emergency(UUID.randomUUID().toString(), activeScope, actor, authorization, generation)
        // The audit is written before the session is assigned, so a failed write leaves no session
        // active.
        audit("start", next, "manager_confirmed")
        emergency = next
        changed()
        return next
    }

    @Synchronized
    fun validateEmergency(actor: String?, authorization: String?, generation: Long, designated: Boolean) {
        val value = emergency ?: return
        // Ends the session when the actor is no longer designated, when the actor, authorization
        // or generation differs, or when the pairing scope changed.
        if (!designated || value.actor != actor || value.authorization != authorization ||
            value.generation != generation || value.scope != scope()) endEmergency("authorization_changed")
    }

    @Synchronized
    fun endEmergency(reason: String) {
        val value = emergency ?: return
        // The session is cleared before auditing, so it ends even if the audit throws. Listeners
        // are notified in either case.
        emergency = null
        try {
            audit("end", value, reason)
        } finally {
            changed()
        }
    }

    private fun audit(action: String, value: Emergency, reason: String) {
        val directory = File(context.filesDir, "shop-presence-audit")
        check(directory.exists() || directory.mkdir())
        val payload = JSONObject()
            .put("schema", "BC-SHOP-EMERGENCY-1")
            .put("action", action)
            .put("sessionId", value.id)
            .put("actorId", value.actor)
            .put("scope", value.scope)
            .put("at", Instant.now().toString())
            .put("reason", reason)
        // One file per session and action, for example <id>-start.json and <id>-end.json.
        val atomic = AtomicFile(File(directory, "${value.id}-$action.json"))
        val stream = atomic.startWrite()
        try {
            stream.write(payload.toString().toByteArray(Charsets.UTF_8))
            atomic.finishWrite(stream)
        } catch (error: Exception) {
            // Discards the partial file, then rethrows the original error to the caller.
            atomic.failWrite(stream)
            throw error
        }
    }

    @Synchronized
    fun publishCalendar(input: JSONArray) {
        // Storing is refused while the data is protected.
        requireVisible()
        val blocks = BusyTimeProjection.normalize(input)
        val activeScope = checkNotNull(scope()) { "UNPAIRED" }
        val committed = prefs.edit()
            .putString("busyScope", activeScope)
            .putString("busy", blocks.toString())
            .putString("busySavedAt", Instant.now().toString())
            .commit()
        check(committed) { "DEVICE_SECURITY_FAILED" }
    }

    @Synchronized
    fun calendar(): JSONObject {
        val current = scope()
        // Returns no blocks when unpaired, when the data was stored under another scope, or when
        // the stored JSON fails to parse or normalize.
        val storage = if (current == null || prefs.getString("busyScope", null) != current) JSONArray()
            else runCatching { BusyTimeProjection.normalize(JSONArray(prefs.getString("busy", "[]"))) }.getOrDefault(JSONArray())
        return JSONObject()
            .put("savedAt", if (prefs.getString("busyScope", null) == current)
                prefs.getString("busySavedAt", null) ?: JSONObject.NULL else JSONObject.NULL)
            .put("blocks", storage)
    }

    companion object {
        @Volatile private var instance: ShopPresenceGuard? = null
        /**
         * Double-checked locking on the volatile field. The application context is kept so no
         * Activity is held.
         */
        fun get(context: Context): ShopPresenceGuard = instance ?: synchronized(this) {
            instance ?: ShopPresenceGuard(context.applicationContext).also { instance = it }
        }
    }
}
