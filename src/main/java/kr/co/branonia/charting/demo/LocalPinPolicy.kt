/*
 * Decides PIN lock-outs: the fifth failure in a row sets a 30-second lock, stamped with the wall
 * clock, elapsed realtime and boot count. gate measures the time left with elapsed realtime within
 * the same boot and with the wall clock otherwise, and resets the state once no time remains. Only
 * failed advances the count, and succeeded clears it.
 */
package kr.co.branonia.charting.demo

internal const val LOCAL_PIN_MAX_FAILURES = 5

internal const val LOCAL_PIN_LOCK_MILLIS = 30_000L

internal object LocalPinPolicy {
    fun gate(
        state: LocalPinLockState,
        nowEpochMillis: Long,
        elapsedRealtimeMillis: Long,
        bootCount: Int,
    ): LocalPinGate {
        // A lock applies only when five failures are recorded together with a deadline; anything
        // else passes through unchanged.
        if (state.failedAttempts < LOCAL_PIN_MAX_FAILURES || state.lockedUntilEpochMillis <= 0L) {
            return LocalPinGate(false, 0L, state)
        }
        val remainingByWallClock = state.lockedUntilEpochMillis - nowEpochMillis
        // When both boot counts are known they decide; otherwise an elapsed clock that has not
        // gone backwards counts as the same boot.
        val sameBoot = if (bootCount >= 0 && state.lockSetBootCount >= 0) {
            bootCount == state.lockSetBootCount
        } else {
            elapsedRealtimeMillis >= state.lockSetElapsedRealtimeMillis
        }
        // E.g. a lock set at elapsed 100,000 and checked at 112,000 leaves 30,000 − 12,000 =
        // 18,000 ms.
        val remainingByElapsed = LOCAL_PIN_LOCK_MILLIS - (elapsedRealtimeMillis - state.lockSetElapsedRealtimeMillis)
        // Within one boot, elapsed realtime is used, so changing the wall clock does not shorten
        // the lock.
        val remaining = if (sameBoot) remainingByElapsed else remainingByWallClock
        if (remaining <= 0L) {
            // An expired lock returns a fresh state, so failures start again from zero.
            return LocalPinGate(false, 0L, LocalPinLockState())
        }
        // Across a reboot, a wall-clock deadline beyond the lock window is re-anchored to the current clocks.
        if (!sameBoot && remainingByWallClock > LOCAL_PIN_LOCK_MILLIS) {
            return LocalPinGate(
                locked = true,
                remainingMillis = remaining.coerceIn(0L, LOCAL_PIN_LOCK_MILLIS),
                state = state.copy(
                    lockedUntilEpochMillis = nowEpochMillis + LOCAL_PIN_LOCK_MILLIS,
                    lockSetElapsedRealtimeMillis = elapsedRealtimeMillis,
                    lockSetBootCount = bootCount,
                ),
            )
        }
        // The reported time left is capped at the 30-second window.
        return LocalPinGate(true, remaining.coerceIn(0L, LOCAL_PIN_LOCK_MILLIS), state)
    }

    fun failed(
        state: LocalPinLockState,
        nowEpochMillis: Long,
        elapsedRealtimeMillis: Long,
        bootCount: Int,
    ): LocalPinLockState {
        // The count stops at five; e.g. 3 becomes 4 with no lock, and 4 becomes 5 and locks.
        val failures = (state.failedAttempts + 1).coerceAtMost(LOCAL_PIN_MAX_FAILURES)
        return if (failures >= LOCAL_PIN_MAX_FAILURES) {
            LocalPinLockState(
                failedAttempts = LOCAL_PIN_MAX_FAILURES,
                lockedUntilEpochMillis = nowEpochMillis + LOCAL_PIN_LOCK_MILLIS,
                lockSetElapsedRealtimeMillis = elapsedRealtimeMillis,
                lockSetBootCount = bootCount,
            )
        } else {
            // Below five, only the count is kept and the lock fields return to their defaults.
            LocalPinLockState(failures)
        }
    }

    fun succeeded(): LocalPinLockState = LocalPinLockState()
}
