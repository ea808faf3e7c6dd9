/*
 * Lock check result: whether locked, time left, and state to persist.
 */
package kr.co.branonia.charting.demo

internal data class LocalPinGate(
    val locked: Boolean,
    val remainingMillis: Long,
    val state: LocalPinLockState,
)
