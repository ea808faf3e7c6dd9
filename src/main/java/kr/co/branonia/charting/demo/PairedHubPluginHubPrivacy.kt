/*
 * Starts emergency privacy mode after a chain of checks: explicit confirmation, a valid approver
 * for the current profile whose observed staff record is current, an active local authorization
 * belonging to that approver with role director or hq, and a correct approver PIN. The emergency
 * generation and session are then rechecked under the auth state lock. Emergency presence starts
 * only if the same authorization is still active. The method returns the resulting privacy status.
 */
package kr.co.branonia.charting.demo

import android.os.SystemClock

import app.tauri.plugin.JSObject

import org.json.JSONObject

internal class PairedHubPluginHubPrivacy(
    private val input: JSObject,
    private val plugin: PairedHubPlugin,
) : () -> JSONObject {
    override fun invoke(): JSONObject {
        if (!input.optBoolean("confirmed", false)) {
            throw IllegalArgumentException("EMERGENCY_CONFIRMATION_REQUIRED")
        }
        val state = plugin.offlineAuthStore.emergencyState()
        val approver = plugin.validApprover(state, plugin.currentProfile())
            ?: throw PairedHubPlugin.HubException("EMERGENCY_PROVISIONING_UNAVAILABLE")
        plugin.requireObservedStaffCurrent(state, approver.approverStaff)
        val active = plugin.localAuthorization ?: throw PairedHubPlugin.HubException("AUTH_REQUIRED")
        // The role is checked first, then the active staff id must equal the approver's id.
        if (
            active.role !in setOf("director", "hq") ||
            active.staffId != approver.approverStaff.getString("id")
        ) {
            throw IllegalArgumentException("FORBIDDEN")
        }
        // The PIN check gets both wall-clock and elapsed-realtime timestamps.
        plugin.offlineAuthStore.verifyApproverPin(
            input.getString("pin"),
            System.currentTimeMillis(),
            SystemClock.elapsedRealtime(),
        )
        synchronized(plugin.authStateLock) {
            plugin.requireEmergencyGeneration()
            val current = plugin.localAuthorization ?: throw IllegalArgumentException("AUTH_SESSION_SUPERSEDED")
            // The PIN check runs outside the lock, so a session swap during it is caught here by
            // comparing ids.
            if (current.id != active.id) throw IllegalArgumentException("AUTH_SESSION_SUPERSEDED")
            plugin.shopPresence.startEmergency(
                active.staffId,
                active.id,
                plugin.prefs.getLong("authGeneration", 0),
            )
        }
        return plugin.buildPrivacyStatus()
    }
}
