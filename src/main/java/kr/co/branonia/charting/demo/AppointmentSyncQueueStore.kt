package kr.co.branonia.charting.demo

import android.content.Context
import org.json.JSONException
import org.json.JSONObject

/**
 * Appointment exchanges queued for replay to the hub, and the hub's responses kept until the page
 * acknowledges them, in an encrypted document of their own (see SideSyncQueue). Entries of a scope
 * go out one at a time in the order they were queued.
 */
class AppointmentSyncQueueStore internal constructor(private val queue: SideSyncQueue) {
    constructor(context: Context) : this(
        SideSyncQueue.inFilesDir(
            context,
            directory = "appointment-sync-queue-v1",
            keyAlias = KEY_ALIAS,
            aad = "bc-appointment-sync-queue-v1",
            codePrefix = CODE_PREFIX,
            disposition = ::disposition,
            maxDocumentBytes = MAX_DOCUMENT_BYTES,
            responseReserveBytes = RESPONSE_MAX_BYTES,
        )
    )

    /** An entry in transfer: replayed as action "exchange" with the current binding. */
    class Pending(val scope: JSONObject, val request: JSONObject)

    /** Validates input ({action: "exchange", request, expected}) with AppointmentNativeProtocol and queues it. */
    fun enqueue(input: JSONObject): JSONObject {
        val checked = try {
            AppointmentNativeProtocol.validateInput(input)
        } catch (error: JSONException) {
            throw IllegalArgumentException("INVALID_APPOINTMENT_REQUEST", error)
        }
        return queue.enqueue(scope(checked.getJSONObject("expected")), ACTION, checked.getJSONObject("request")) {}
    }

    fun status(scope: JSONObject): JSONObject = queue.status(scope)

    fun results(scope: JSONObject): JSONObject = queue.results(scope)

    fun retry(scope: JSONObject): JSONObject = queue.retry(scope)

    /** ack is {id, responseHash} of one result. */
    fun acknowledge(scope: JSONObject, ack: JSONObject): JSONObject = queue.acknowledge(scope, ack) {}

    fun begin(scope: JSONObject): Pending? = queue.begin(scope)?.let { Pending(it.scope, it.request) }

    fun complete(pending: Pending, response: JSONObject): JSONObject =
        queue.complete(SideSyncQueue.Item(pending.scope, ACTION, pending.request), response)

    fun fail(pending: Pending, code: String): JSONObject =
        queue.fail(SideSyncQueue.Item(pending.scope, ACTION, pending.request), code)

    fun pause(code: String): JSONObject = queue.pause(code)

    fun noteJobAttempt(): JSONObject = queue.noteJobAttempt()

    companion object {
        const val KEY_ALIAS = "bc_appointment_sync_queue_v1"
        private const val CODE_PREFIX = "APPOINTMENT_QUEUE"
        private const val ACTION = "exchange"
        private const val MAX_DOCUMENT_BYTES = 16 * 1_048_576
        /** The response limit of AppointmentNativeProtocol.validateResponse. */
        private const val RESPONSE_MAX_BYTES = 8 * 1_048_576
        private val AUTH_CODES = setOf("APPOINTMENT_AUTH_REQUIRED", "APPOINTMENT_AUTHOR_REQUIRED")
        private val REVIEW_CODES = setOf(
            "INVALID_APPOINTMENT_REQUEST", "INVALID_APPOINTMENT_RESPONSE", "APPOINTMENT_ITEM_TOO_LARGE",
            "APPOINTMENT_OPERATION_TOO_LARGE", "APPOINTMENT_SNAPSHOT_TOO_LARGE", "APPOINTMENT_PAGE_INVALID",
            "APPOINTMENT_PAGE_EXPIRED", "REALM_MISMATCH", "INVALID_REQUEST",
        )

        /** {realmId, deviceId, storeId} of a binding. */
        fun scope(binding: JSONObject): JSONObject = SideSyncQueue.scope(binding)

        /** "auth", "review" or "network" for a failure code (see SideSyncQueue.disposition). */
        fun disposition(code: String): String = SideSyncQueue.disposition(code, CODE_PREFIX, AUTH_CODES, REVIEW_CODES)
    }
}
