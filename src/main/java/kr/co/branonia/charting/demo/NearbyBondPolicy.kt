/*
 * Decides the next step of a bonding attempt from a bond state and a clock reading.
 * recordCreateBondResult starts the attempt and sets a deadline; nextAction is then polled with
 * fresh states. The first BONDING observation restarts the deadline. There is no reset, so each
 * instance serves one attempt.
 */
package kr.co.branonia.charting.demo

internal class NearbyBondPolicy(
  private val timeoutMs: Long,
  private val startGraceMs: Long,
) {
  enum class Action { REQUEST_BOND, WAIT, RETRY_READ, FAIL_START, FAIL_CANCELLED, FAIL_TIMEOUT }

  private var requested = false
  private var requestStartedAtMs = 0L
  private var deadlineAtMs = 0L
  private var bondingObserved = false

  /**
   * Example with timeoutMs 10000 and startGraceMs 2000, started at 0: STATE_NONE at 1500 gives
   * WAIT and at 2500 gives FAIL_START; BONDING first seen at 3000 moves the deadline to 13000;
   * STATE_NONE after that gives FAIL_CANCELLED.
   */
  fun nextAction(bondState: Int, nowMs: Long): Action {
    // Checked before the timeout, so a bond that finishes late still gives RETRY_READ.
    if (bondState == STATE_BONDED) return Action.RETRY_READ
    if (!requested) return Action.REQUEST_BOND
    if (deadlineAtMs > 0 && nowMs >= deadlineAtMs) return Action.FAIL_TIMEOUT
    if (bondState == STATE_BONDING) {
      if (!bondingObserved) {
        bondingObserved = true
        deadlineAtMs = nowMs + timeoutMs
      }
      return Action.WAIT
    }
    if (bondingObserved) return Action.FAIL_CANCELLED
    return if (nowMs - requestStartedAtMs < startGraceMs) Action.WAIT else Action.FAIL_START
  }

  fun recordCreateBondResult(started: Boolean, nowMs: Long): Action {
    if (!started) return Action.FAIL_START
    requested = true
    requestStartedAtMs = nowMs
    deadlineAtMs = nowMs + timeoutMs
    return Action.WAIT
  }

  companion object {
    const val STATE_NONE = 0
    const val STATE_BONDING = 1
    const val STATE_BONDED = 2

    /**
     * Returns a code only when a retry has already been made; the first failure gives null.
     */
    fun authenticationFailureCode(alreadyRetried: Boolean): String? =
      if (alreadyRetried) "BLUETOOTH_GATT_AUTHENTICATION_FAILED_AFTER_BOND" else null
  }
}
