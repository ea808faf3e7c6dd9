package kr.co.branonia.charting.demo

import android.content.Context
import org.json.JSONObject

/**
 * Benefit exchanges queued for replay to the hub, and the hub's responses kept until the page
 * acknowledges them, in an encrypted document of their own (see SideSyncQueue). Each entry holds
 * the validated input's action and request under the scope {realmId, deviceId, storeId} of its
 * expected binding; PairedSyncQueueStore's customer-data cleanup reads the document through
 * withCustomerCopyInspection.
 */
class BenefitSyncQueueStore internal constructor(private val queue: SideSyncQueue) {
    constructor(context: Context) : this(
        SideSyncQueue.inFilesDir(
            context,
            directory = "benefit-sync-queue-v1",
            keyAlias = KEY_ALIAS,
            aad = "bc-benefit-sync-queue-v1",
            codePrefix = CODE_PREFIX,
            disposition = ::disposition,
            maxDocumentBytes = MAX_DOCUMENT_BYTES,
            responseReserveBytes = BenefitNativeProtocol.RESPONSE_MAX_BYTES,
        )
    )

    /** An entry in transfer: replayed as its action and request with the current binding. */
    class Pending(val scope: JSONObject, val action: String, val request: JSONObject)

    /** Hands the decrypted document, or null when none is stored, to block under the store lock. */
    fun <T> withCustomerCopyInspection(block: (JSONObject?) -> T): T = queue.withDocument(block)

    /**
     * Validates input ({action, request, expected}) with BenefitNativeProtocol and queues it.
     * reject sees the inner request before anything is stored, and refuses it by throwing.
     */
    fun enqueue(input: JSONObject, reject: (JSONObject) -> Unit): JSONObject {
        val checked = BenefitNativeProtocol.validateInput(input)
        return queue.enqueue(
            scope(checked.getJSONObject("expected")),
            checked.getString("action"),
            checked.getJSONObject("request"),
            reject,
        )
    }

    fun status(scope: JSONObject): JSONObject = queue.status(scope)

    fun results(scope: JSONObject): JSONObject = queue.results(scope)

    fun retry(scope: JSONObject): JSONObject = queue.retry(scope)

    /**
     * ack is {id, responseHash} of one result. block sees the document while that result is still
     * in it, so evidence read from the result can be kept before the result goes.
     */
    fun acknowledge(scope: JSONObject, ack: JSONObject, block: (JSONObject) -> Unit): JSONObject =
        queue.acknowledge(scope, ack, block)

    fun begin(scope: JSONObject): Pending? =
        queue.begin(scope)?.let { Pending(it.scope, it.action, it.request) }

    fun complete(pending: Pending, response: JSONObject): JSONObject =
        queue.complete(SideSyncQueue.Item(pending.scope, pending.action, pending.request), response)

    fun fail(pending: Pending, code: String): JSONObject =
        queue.fail(SideSyncQueue.Item(pending.scope, pending.action, pending.request), code)

    fun pause(code: String): JSONObject = queue.pause(code)

    fun noteJobAttempt(): JSONObject = queue.noteJobAttempt()

    companion object {
        const val KEY_ALIAS = "bc_benefit_sync_queue_v1"
        private const val CODE_PREFIX = "BENEFIT_QUEUE"
        private const val MAX_DOCUMENT_BYTES = 24 * 1_048_576
        private val AUTH_CODES = setOf("BENEFIT_DEVICE_AUTHORIZATION_REQUIRED", "BENEFIT_RESOLUTION_AUTH_REQUIRED")
        private val REVIEW_CODES = setOf(
            "INVALID_BENEFIT_REQUEST", "INVALID_BENEFIT_RESOLUTION", "BENEFIT_REQUEST_TOO_LARGE",
            "BENEFIT_RESPONSE_INVALID", "BENEFIT_RESPONSE_TOO_LARGE", "BENEFIT_SOURCE_CHANGED",
            "BENEFIT_SOURCE_REQUIRED", "BENEFIT_REVIEW_CHANGED", "BENEFIT_RESOLUTION_ID_REUSED",
            "HQ_SOURCE_AUTHORITY_CHANGED", "HQ_SOURCE_DEVICE_CHANGED", "REALM_MISMATCH", "INVALID_REQUEST",
        )

        /** {realmId, deviceId, storeId} of a benefit binding. */
        fun scope(binding: JSONObject): JSONObject = SideSyncQueue.scope(binding)

        /** "auth", "review" or "network" for a failure code (see SideSyncQueue.disposition). */
        fun disposition(code: String): String = SideSyncQueue.disposition(code, CODE_PREFIX, AUTH_CODES, REVIEW_CODES)
    }
}
