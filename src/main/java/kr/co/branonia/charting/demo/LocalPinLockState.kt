/*
 * Per-staff PIN failure count and lock anchors; the defaults mean unlocked.
 */
package kr.co.branonia.charting.demo

internal data class LocalPinLockState(
    val failedAttempts: Int = 0,
    val lockedUntilEpochMillis: Long = 0L,
    val lockSetElapsedRealtimeMillis: Long = 0L,
    val lockSetBootCount: Int = -1,
)
