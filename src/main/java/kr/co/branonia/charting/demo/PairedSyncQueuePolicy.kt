/*
 * Pure rules for the paired-sync queue: retry backoff, whether another job is worth scheduling,
 * how a server error code maps to a queue disposition, and the wire names of the queue states.
 */
package kr.co.branonia.charting.demo

object PairedSyncQueuePolicy {
    const val INITIAL_BACKOFF_MS = 30_000L
    const val MAX_JOB_RETRIES = 6
    const val MAX_BATCH_OPERATIONS = 100

    /**
     * The exponent is clamped to 0..5, so delays run 30 s, 60 s, 120 s and so on up to 960 s.
     * Example: attemptCount 3 gives now + 120000 ms; attemptCount 10 gives now + 960000 ms; 0 or
     * less gives 30 s.
     */
    fun nextAttemptAt(nowMs: Long, attemptCount: Int): Long {
        val exponent = (attemptCount - 1).coerceIn(0, 5)
        return nowMs + (INITIAL_BACKOFF_MS shl exponent)
    }

    /**
     * Example: with retryable work, jobAttemptCount 5 returns true and 6 returns false.
     */
    fun shouldScheduleJob(jobAttemptCount: Int, retryableCount: Int): Boolean =
        retryableCount > 0 && jobAttemptCount < MAX_JOB_RETRIES

    /**
     * Codes are trimmed and uppercased first, so " auth_required " maps to WAIT_FOR_AUTH. Any
     * unrecognized code is treated as a network problem that can be retried.
     */
    fun failureDisposition(code: String): FailureDisposition = when (code.trim().uppercase()) {
        "INVALID_OFFLINE_AUTHORIZATION", "AUTH_REQUIRED", "AUTH_GRANT_EXPIRED",
        "AUTH_SESSION_SUPERSEDED", "PROFILE_INCOMPLETE", "LOGOUT_PENDING",
        "ROLE_NOT_ALLOWED", "DEVICE_REVOKED", "UNPAIRED", "UNPAIR_CONFIRMATION_PENDING",
        "LOCAL_AUTH_REQUIRED", "STORE_WIFI_SUGGESTION_CLEANUP_FAILED" ->
            FailureDisposition.WAIT_FOR_AUTH
        "REQUEST_TOO_LARGE", "OPERATION_ID_REUSED", "PAYLOAD_HASH_MISMATCH", "INVALID_PAYLOAD_HASH",
        "SYNC_QUEUE_CAPACITY_REACHED", "INVALID_ENVELOPE", "EMERGENCY_PROOF_REVIEW_REQUIRED",
        "SYNC_QUEUE_SCOPE_MISMATCH", "EMERGENCY_PROOF_INVALID", "OPERATION_IMMUTABLE_MISMATCH",
        "INVALID_ACK" -> FailureDisposition.REQUIRE_REVIEW
        else -> FailureDisposition.RETRY_NETWORK
    }

    enum class FailureDisposition { RETRY_NETWORK, WAIT_FOR_AUTH, REQUIRE_REVIEW }

    /**
     * wireName is the lowercase string form of each state.
     */
    enum class State(val wireName: String) {
        QUEUED("queued"),
        TRANSFERRING("transferring"),
        AWAITING_NETWORK("awaiting_network"),
        AWAITING_AUTH("awaiting_auth"),
        REVIEW_REQUIRED("review_required"),
        ACKNOWLEDGED("acknowledged"),
    }
}
