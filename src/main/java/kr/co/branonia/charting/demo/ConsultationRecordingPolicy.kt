/*
 * Holds the limits and checks for consultation audio recordings: segment and chunk sizes, sample
 * rates, upload resume offsets, retention settings, and who or what may delete a recording or stop
 * capture. Each check is a stateless function that either returns a value or Boolean or fails
 * through require with an IllegalArgumentException whose message is an error code.
 */
package kr.co.branonia.charting.demo

import java.time.Instant
import java.time.temporal.ChronoUnit

internal object ConsultationRecordingPolicy {
    const val CONTRACT_VERSION = 1
    const val SEGMENT_SECONDS = 300L
    /**
     * Equals 31,457,280 bytes (30 MiB).
     */
    const val MAX_SEGMENT_BYTES = 30L * 1024L * 1024L
    /**
     * Equals 262,144 bytes (256 KiB).
     */
    const val MAX_CHUNK_BYTES = 256 * 1024
    const val DEFAULT_LIST_LIMIT = 25
    const val MAX_LIST_LIMIT = 50

    val supportedSampleRates = intArrayOf(16_000, 44_100, 48_000)

    /**
     * Returns the sample count for one 300-second segment, for example 48,000 × 300 = 14,400,000,
     * and rejects any rate other than the three listed.
     */
    fun segmentSampleLimit(sampleRate: Int): Long {
        require(sampleRate in supportedSampleRates) { "VOICE_SAMPLE_RATE_UNSUPPORTED" }
        return Math.multiplyExact(sampleRate.toLong(), SEGMENT_SECONDS)
    }

    fun validateChunkSize(size: Int) { require(size in 1..MAX_CHUNK_BYTES) { "AUDIO_CHUNK_TOO_LARGE" } }
    fun validateSegmentSize(size: Long) { require(size in 1..MAX_SEGMENT_BYTES) { "AUDIO_SEGMENT_TOO_LARGE" } }

    fun resumeOffset(totalBytes: Long, chunkSize: Int, nextChunkIndex: Int): Long {
        require(totalBytes >= 0 && nextChunkIndex >= 0) { "AUDIO_UPLOAD_CONFLICT" }
        validateChunkSize(chunkSize)
        // Ceiling division gives the chunk count: 600,000 bytes in 262,144-byte chunks gives 3
        // chunks, and 0 bytes gives 0 chunks, so only index 0 is then accepted.
        val chunks = (totalBytes + chunkSize - 1) / chunkSize
        require(nextChunkIndex <= chunks) { "AUDIO_UPLOAD_CONFLICT" }
        // The offset is clamped to totalBytes, so index 3 in that example gives 600,000 instead of
        // 786,432.
        return minOf(Math.multiplyExact(nextChunkIndex.toLong(), chunkSize.toLong()), totalBytes)
    }

    data class Retention(val mode: String, val days: Int?)

    fun validateRetention(mode: String, days: Int?): Retention {
        require(mode in setOf("off", "after_confirmation", "days_after_confirmation")) {
            "VOICE_RETENTION_POLICY_INVALID"
        }
        /**
         * A day count is required and must be positive only for this mode; every other mode must
         * carry null.
         */
        if (mode == "days_after_confirmation") {
            require(days != null && days > 0) { "VOICE_RETENTION_POLICY_INVALID" }
        } else {
            require(days == null) { "VOICE_RETENTION_POLICY_INVALID" }
        }
        return Retention(mode, days)
    }

    data class DeleteFacts(
        val received: Boolean,
        val hasReceipt: Boolean,
        val confirmedAt: String?,
        val hasAppliedRecord: Boolean,
        val hasAppliedReceipt: Boolean,
        val `protected`: Boolean,
        val busy: Boolean,
        val hasError: Boolean,
        val retention: Retention,
    )

    fun automaticDeleteEligible(facts: DeleteFacts, now: Instant): Boolean {
        /**
         * Every upload and applied-record fact must be present, and the recording must be neither
         * protected, busy nor errored, before retention is considered.
         */
        if (!facts.received || !facts.hasReceipt || facts.confirmedAt.isNullOrBlank() ||
            !facts.hasAppliedRecord || !facts.hasAppliedReceipt || facts.`protected` ||
            facts.busy || facts.hasError) return false
        /**
         * An unparseable confirmation time blocks deletion and is not an error.
         */
        val confirmedAt = runCatching { Instant.parse(facts.confirmedAt) }.getOrNull() ?: return false
        return when (facts.retention.mode) {
            "after_confirmation" -> !now.isBefore(confirmedAt)
            "days_after_confirmation" -> {
                val days = facts.retention.days ?: return false
                // With 7 days, the recording becomes eligible exactly 7 × 86,400 seconds after
                // confirmation, inclusive; the "off" mode falls through to false.
                !now.isBefore(confirmedAt.plus(days.toLong(), ChronoUnit.DAYS))
            }
            else -> false
        }
    }

    fun allowedToManuallyDelete(
        ownerActorId: String,
        requestActorId: String,
        role: String,
    ) = ownerActorId == requestActorId || role == "director" || role == "hq"

    /**
     * A null or blank current actor also counts as a switch while capture is active.
     */
    fun shouldStopForActorSwitch(
        captureActive: Boolean,
        currentActorId: String?,
        nextActorId: String,
    ) = captureActive && (currentActorId.isNullOrBlank() || currentActorId != nextActorId)
}
