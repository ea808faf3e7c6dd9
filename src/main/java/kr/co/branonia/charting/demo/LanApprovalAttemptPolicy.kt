/*
 * Decides whether a LAN approval attempt or its completion still belongs to the current state.
 * Every expected value must equal its current one, and two null fences count as equal.
 */
package kr.co.branonia.charting.demo

internal object LanApprovalAttemptPolicy {
    fun isCurrent(
        expectedGeneration: Long,
        currentGeneration: Long,
        expectedProfileFence: String?,
        currentProfileFence: String?,
    ): Boolean = expectedGeneration == currentGeneration && expectedProfileFence == currentProfileFence

    /**
     * Extends the generation check with the approval epoch and an attempt-still-current flag. The
     * profile comparison arrives here as a precomputed Boolean.
     */
    fun isCompletionCurrent(
        expectedApprovalEpoch: Long,
        currentApprovalEpoch: Long,
        attemptStillCurrent: Boolean,
        expectedGeneration: Long,
        currentGeneration: Long,
        profileMatches: Boolean,
    ): Boolean = expectedApprovalEpoch == currentApprovalEpoch &&
        attemptStillCurrent &&
        expectedGeneration == currentGeneration &&
        profileMatches
}
