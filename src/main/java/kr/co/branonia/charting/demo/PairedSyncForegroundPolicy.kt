/*
 * Tracks overlapping foreground sync operations that share one time window capped at
 * maxDurationMs. It also tells an idle service whether to stop, stay in the foreground or wait.
 * begin opens a new window and bumps the generation only when no operation is active, then hands
 * out a token. Every public state call first expires a window whose deadline has passed, and most
 * also clear the window once no tokens remain, before returning a Snapshot. These calls are
 * synchronized on the instance, so the fields are changed only under that lock.
 */
package kr.co.branonia.charting.demo

internal class PairedSyncForegroundPolicy(
    private val maxDurationMs: Long = MAX_DURATION_MS,
) {
    enum class IdleServiceAction {
        STOP_FOREGROUND,
        KEEP_FOREGROUND_FOR_ACTIVE_WORK,
        WAIT_FOR_NEWER_START,
    }

    data class Token(
        val generation: Long,
        internal val operationId: Long,
    )

    data class Snapshot(
        val generation: Long,
        val activeCount: Int,
        val windowStartedAtElapsedMs: Long?,
        val deadlineElapsedMs: Long?,
    ) {
        val hasActiveOperations: Boolean = activeCount > 0

        /**
         * Returns the time left until the deadline, never below zero, and 0 when there is no
         * deadline. For example, a deadline of 130000 checked at 150000 gives 0.
         */
        fun remainingMs(nowElapsedMs: Long): Long =
            deadlineElapsedMs?.let { (it - nowElapsedMs).coerceAtLeast(0L) } ?: 0L
    }

    companion object {
        const val MAX_DURATION_MS: Long = 120_000L

        /**
         * Active operations keep the service in the foreground; otherwise it stops only when
         * stopSelf succeeded and waits for the newer start when it did not.
         */
        fun idleServiceAction(
            stopSelfResult: Boolean,
            latestHasActiveOperations: Boolean,
        ): IdleServiceAction =
            when {
                // Active work is checked first, so the stopSelf result is ignored while any
                // operation remains.
                latestHasActiveOperations -> IdleServiceAction.KEEP_FOREGROUND_FOR_ACTIVE_WORK
                stopSelfResult -> IdleServiceAction.STOP_FOREGROUND
                else -> IdleServiceAction.WAIT_FOR_NEWER_START
            }
    }

    /**
     * Counts windows; a token's generation ties it to the window it began in.
     */
    private var generation = 0L
    private var nextOperationId = 0L
    /**
     * Tokens differ by operationId, so each begin adds a distinct entry even within one
     * generation.
     */
    private val activeTokens = linkedSetOf<Token>()
    private var windowStartedAtElapsedMs: Long? = null
    private var deadlineElapsedMs: Long? = null

    @Synchronized
    fun begin(nowElapsedMs: Long): Token {
        expireIfNeeded(nowElapsedMs)
        // Only the first operation of a window sets the deadline, and later ones share it. With
        // the default cap, begins at 1000 and 50000 both end at 121000.
        if (activeTokens.isEmpty()) {
            generation += 1
            windowStartedAtElapsedMs = nowElapsedMs
            deadlineElapsedMs = nowElapsedMs + maxDurationMs
        }
        val token = Token(generation, ++nextOperationId)
        activeTokens += token
        return token
    }

    /** A null token is accepted; the window is still cleared once no operations remain. */
    @Synchronized
    fun finish(
        token: Token?,
        nowElapsedMs: Long,
    ): Snapshot {
        expireIfNeeded(nowElapsedMs)
        // Removing a token that is unknown or was already cleared by expiry changes nothing.
        token?.let { activeTokens.remove(it) }
        if (activeTokens.isEmpty()) {
            clearWindow()
        }
        return snapshotLocked()
    }

    @Synchronized
    fun serviceStartDecision(
        startGeneration: Long,
        nowElapsedMs: Long,
    ): Snapshot {
        expireIfNeeded(nowElapsedMs)
        if (activeTokens.isEmpty()) {
            clearWindow()
        }
        return snapshotLocked()
    }

    /** The expected generation makes a hard timeout immune to races with normal completion. */
    @Synchronized
    fun hardTimeout(
        expectedGeneration: Long,
        nowElapsedMs: Long,
    ): Snapshot {
        expireIfNeeded(nowElapsedMs)
        // A stale generation leaves a newer window and its operations untouched.
        if (expectedGeneration == generation) {
            activeTokens.clear()
            clearWindow()
        }
        return snapshotLocked()
    }

    /**
     * Times out whichever window is current, with no race protection.
     */
    @Synchronized
    fun hardTimeout(nowElapsedMs: Long): Snapshot = hardTimeout(generation, nowElapsedMs)

    @Synchronized
    fun snapshot(nowElapsedMs: Long): Snapshot {
        expireIfNeeded(nowElapsedMs)
        if (activeTokens.isEmpty()) {
            clearWindow()
        }
        return snapshotLocked()
    }

    private fun expireIfNeeded(nowElapsedMs: Long) {
        val deadline = deadlineElapsedMs ?: return
        // The window expires when now reaches the deadline, not only after it passes.
        if (nowElapsedMs < deadline) {
            return
        }
        activeTokens.clear()
        clearWindow()
    }

    private fun clearWindow() {
        windowStartedAtElapsedMs = null
        deadlineElapsedMs = null
    }

    private fun snapshotLocked(): Snapshot =
        Snapshot(
            generation = generation,
            activeCount = activeTokens.size,
            windowStartedAtElapsedMs = windowStartedAtElapsedMs,
            deadlineElapsedMs = deadlineElapsedMs,
        )
}
