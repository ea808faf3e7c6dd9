/*
 * Sync queue transport bound to one device profile. Each push captures a fence for the current
 * actor and auth grant, posts the signed batch to /sync/v1/push, and returns success with the
 * response and a commit gate that rechecks the fence and profile key. Any exception becomes a
 * failure with a classified code, and a DEVICE_REVOKED code also marks the device revoked.
 */
package kr.co.branonia.charting.demo

import org.json.JSONObject

internal class PairedHubPluginQueuedSyncTransport(
    private val profile: PairedHubProtocol.DeviceProfile,
    private val plugin: PairedHubPlugin,
) : PairedSyncQueueCoordinator.Transport {
    /**
     * The scope is fixed from the profile at construction and does not follow later profile
     * changes.
     */
    override val currentScope: PairedSyncQueueStore.QueueScope = PairedSyncQueueStore.QueueScope(
        profile.realmId,
        profile.deviceId,
        profile.storeId,
    )

    /** The hub's answer to the last push that went through, for its customer data requests. */
    @Volatile var lastResponse: JSONObject? = null

    override fun push(batch: PairedSyncQueueStore.PendingBatch): PairedSyncQueueCoordinator.PushResult {
        return try {
            val grant = plugin.activeRequestGrant()
            val actorId = plugin.requestActorId()
            val sendFence = plugin.captureAuthBoundNetworkFence(
                profile,
                actorId,
                grant.getString("authGrantId"),
            )
            val body = PairedHubProtocol.buildSyncPushBody(
                profile,
                actorId,
                grant.getString("authGrantId"),
                batch.lastPulledServerSeq,
                batch.operations,
            )
            // lastResponse is set as soon as the post returns, before the queue runs the commit
            // gate.
            val response = plugin.signedPost(plugin.currentOffer(), "/sync/v1/push", body, sendFence).also { lastResponse = it }
            PairedSyncQueueCoordinator.PushResult.Success(
                response,
                PairedHubPluginDispatchQueuedSyncPush(plugin, sendFence, profile),
            )
        } catch (error: Exception) {
            // The exception is classified with SYNC_PUSH_FAILED as the fallback code.
            val code = plugin.classifyNativeError(error, "SYNC_PUSH_FAILED")
            if (code == "DEVICE_REVOKED") {
                plugin.markConfirmedDeviceRevoked()
            }
            PairedSyncQueueCoordinator.PushResult.Failure(code)
        }
    }
}
