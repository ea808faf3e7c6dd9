/*
 * Commit gate returned with a successful sync push. Under the auth state lock it confirms that the
 * send fence still holds and that the profile's key hash is unchanged. Any failure is wrapped in
 * QueueSessionChangedException and commit is skipped.
 */
package kr.co.branonia.charting.demo

internal class PairedHubPluginDispatchQueuedSyncPush(
    private val plugin: PairedHubPlugin,
    private val sendFence: AuthBoundNetworkRequestPolicy.Fence,
    private val profile: PairedHubProtocol.DeviceProfile,
) : (() -> Unit) -> Unit {
    override fun invoke(commit: () -> Unit) { synchronized(plugin.authStateLock) {
        try {
            plugin.requireAuthBoundNetworkFence(sendFence)
            if (plugin.currentProfile().spkiSha256 != profile.spkiSha256) {
                throw IllegalArgumentException("AUTH_SESSION_SUPERSEDED")
            }
        } catch (error: Exception) {
            throw QueueSessionChangedException(error)
        }
        // Commit runs while the lock is still held.
        commit()
    } }
}
