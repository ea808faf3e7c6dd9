/*
 * Keeps a durable, encrypted queue of sync operations, grouped by realm, device and store scope,
 * and moves each entry through states from enqueue to acknowledgement. Each public method reads
 * the whole JSON document through blobIo, decrypts it with AES-GCM, changes it in memory, then
 * writes the whole document back canonically encoded and re-encrypted. Apart from a one-time
 * recovery flag, that document is the only state shared between calls. The expected order is
 * enqueue, then beginBatch to mark entries transferring, then complete or fail with the returned
 * PendingBatch, then results and acknowledge to drop settled receipts. Customer cleanup, use
 * control and retry policy are delegated to helper objects that work on the same root document.
 */
package kr.co.branonia.charting.demo

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * blobIo supplies and replaces the encrypted document. keyProvider returns the AES key for every
 * encrypt and for most decrypts. clock supplies the millisecond timestamps stored as createdAt and
 * updatedAt and compared against nextAttemptAt. maxDocumentBytes bounds both the plaintext written
 * and the ciphertext accepted on read.
 */
class PairedSyncQueueStore(
    private val blobIo: BlobIo,
    private val keyProvider: () -> SecretKey,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val maxDocumentBytes: Int = MAX_DOCUMENT_BYTES,
    /**
     * Bytes held back when enqueueing, so that later writes of acknowledgements and results still
     * fit within the document limit.
     */
    private val acknowledgementReserveBytes: Int = ACKNOWLEDGEMENT_RESERVE_BYTES
) {
    // The file lives under noBackupFilesDir, which Android leaves out of automatic backups. The
    // key comes from the Android Keystore under KEY_ALIAS and is created on first use.
    constructor(context: Context) : this(
        blobIo = AndroidAtomicBlobIo(File(context.noBackupFilesDir, "paired-sync-queue-v1/queue.enc")),
        keyProvider = { ensureAndroidKey() }
    )

    // Set once readRoot has run, or had no need to run, the reset of transferring entries. Because
    // it belongs to the instance, a new store object resets again on its first recovering read.
    private var recoveredInterruptedTransfers = false

    // Equality comes from the data class, so two scopes match only when all three IDs are equal.
    // toJson is the stored form that scopeFromJson reads back.
    data class QueueScope(val realmId: String, val deviceId: String, val storeId: String) {
        fun toJson() = JSONObject().put("realmId", realmId).put("deviceId", deviceId).put("storeId", storeId)
    }
    // Handle returned by beginBatch and passed back to complete or fail. operationIds names the
    // entries, operations holds canonical copies of their envelopes, and lastPulledServerSeq is
    // the scope's cursor when the batch was taken.
    data class PendingBatch(
        val operationIds: List<String>,
        val operations: JSONArray,
        val lastPulledServerSeq: Long,
        val realmId: String,
        val deviceId: String,
        val storeId: String
    )

    // read returns null when nothing is stored, and readRoot treats that as an empty document.
    // write replaces the whole stored document in one call.
    interface BlobIo { fun read(): ByteArray?; fun write(bytes: ByteArray) }

    // Every operation is checked before the document changes, so a failure on any operation stores
    // nothing. Only then are new entries appended and the document written, with the
    // acknowledgement reserve held back.
    @Synchronized
    fun enqueue(operations: JSONArray, lastPulledServerSeq: Long): JSONObject {
        // An empty array is rejected, as is one with more than MAX_OPERATIONS elements.
        require(operations.length() in 1..MAX_OPERATIONS) { "INVALID_ENVELOPE" }
        // A recovering read, so the first call on this instance also turns interrupted transfers
        // back to queued.
        val root = readRoot(true)
        val entries = root.getJSONArray(KEY_ENTRIES)
        // Lookup of stored entries by ID, used both for reuse checks and to tell duplicates from
        // new entries.
        val existing = (0 until entries.length()).associate { index ->
            val entry = entries.getJSONObject(index)
            entry.getString(KEY_OPERATION_ID) to entry
        }
        val prepared = ArrayList<Pair<JSONObject, String>>()
        val seenInBatch = linkedMapOf<String, String>()
        var batchScope: QueueScope? = null
        for (index in 0 until operations.length()) {
            // Each operation is re-parsed from its canonical JSON. The stored copy is then a new
            // object, and equal content always yields the same bytes for the fingerprint.
            val copy = JSONObject(PairedHubProtocol.canonicalJson(operations.getJSONObject(index)))
            validateEnvelope(copy)
            val copyScope = scopeOf(copy)
            // The first operation fixes the scope for the whole call. For example, operations with
            // payload storeIds A and then B fail with SYNC_QUEUE_SCOPE_MISMATCH.
            if (batchScope == null) batchScope = copyScope
            if (batchScope != copyScope) throw QueueStoreException("SYNC_QUEUE_SCOPE_MISMATCH")
            val operationId = copy.getString(KEY_OPERATION_ID)
            // The fingerprint is "sha256:" followed by the unpadded base64url SHA-256 of the
            // canonical UTF-8 JSON.
            val fingerprint = sha256(PairedHubProtocol.canonicalJson(copy).toByteArray(Charsets.UTF_8))
            // Within one call, an ID repeated with the same body passes and is taken once, but
            // repeated with a different body fails.
            val previousFingerprint = seenInBatch.putIfAbsent(operationId, fingerprint)
            if (previousFingerprint != null && previousFingerprint != fingerprint) {
                throw QueueStoreException("OPERATION_ID_REUSED")
            }
            // An ID already stored with another body is rejected. With the same body it passes
            // here and is reported as a duplicate below.
            existing[operationId]?.let {
                if (it.getString(KEY_FINGERPRINT) != fingerprint) throw QueueStoreException("OPERATION_ID_REUSED")
            }
            // Only the first occurrence of an ID within the call is prepared, so a repeat with the
            // same body is not appended twice.
            if (previousFingerprint == null) prepared.add(copy to fingerprint)
        }
        // Runs after every operation has passed its checks and before any entry is added. Anything
        // it throws leaves the stored document unchanged.
        PairedCustomerQueueCleanup.rejectReintroduced(root, operations)
        val accepted = JSONArray()
        val duplicates = JSONArray()
        val now = clock()
        prepared.forEach { (copy, fingerprint) ->
            val operationId = copy.getString(KEY_OPERATION_ID)
            // Example: for operations [A, B] where A is already stored with the same fingerprint,
            // A goes to duplicateOperationIds and only B is appended and accepted.
            if (existing.containsKey(operationId)) {
                duplicates.put(operationId)
                return@forEach
            }
            // New entries start queued, with attempt count 0, no error, no retry time and no
            // receipt. They keep the canonical envelope that beginBatch will send.
            entries.put(
                JSONObject()
                    .put(KEY_OPERATION_ID, operationId)
                    .put(KEY_FINGERPRINT, fingerprint)
                    .put(KEY_SCOPE, batchScope!!.toJson())
                    .put(KEY_ENVELOPE, copy)
                    .put(KEY_STATE, PairedSyncQueuePolicy.State.QUEUED.wireName)
                    .put(KEY_ATTEMPT_COUNT, 0)
                    .put(KEY_LAST_ERROR_CODE, JSONObject.NULL)
                    .put(KEY_NEXT_ATTEMPT_AT, JSONObject.NULL)
                    .put(KEY_RESULT_RECEIPT_ID, JSONObject.NULL)
                    .put(KEY_CREATED_AT, now)
                    .put(KEY_UPDATED_AT, now)
            )
            accepted.put(operationId)
        }
        // batchScope is non-null here because at least one operation was checked. The cursor is
        // created at 0 if this scope has none.
        val cursor = cursorFor(root, requireNotNull(batchScope), create = true)!!
        // The cursor only moves forward, and negative input counts as 0. Example: stored 40 with
        // 25 passed stays 40; a new cursor with -5 passed becomes 0.
        cursor.put(KEY_CURSOR, max(cursor.optLong(KEY_CURSOR, 0L), lastPulledServerSeq.coerceAtLeast(0)))
        // New work resets the job attempt counter that statusFromRoot passes to the retry policy.
        root.put(KEY_JOB_ATTEMPT_COUNT, 0)
        // The limit is maxDocumentBytes minus the reserve, floored at 0. Later writes from
        // complete, fail and the other calls use the full limit, so acknowledgements can still be
        // recorded once enqueueing hits capacity.
        writeRoot(root, maxOf(0, maxDocumentBytes - acknowledgementReserveBytes))
        // The status in the reply is limited to the batch's scope, and the accepted and duplicate
        // lists keep input order.
        return JSONObject()
            .put("durableReplica", true)
            .put("pcAcknowledged", false)
            .put("acceptedOperationIds", accepted)
            .put("duplicateOperationIds", duplicates)
            .put("queueStatus", statusFromRoot(root, batchScope))
    }

    // Collects the customer device reports; the document is rewritten only if collecting changed it.
    @Synchronized
    fun customerDeviceReports(
        scope: QueueScope,
        benefitQueue: JSONObject? = null
    ): JSONArray {
        // A non-recovering read, so transferring entries are left as they are.
        val root = readRoot(false)
        // The canonical text before and after collecting is compared. The write, and its capacity
        // check, happens only when the helper changed the document.
        val before = PairedHubProtocol.canonicalJson(root)
        val reports = PairedCustomerQueueCleanup.collectReports(
            root,
            scope,
            clock(),
            benefitQueue
        )
        if (before != PairedHubProtocol.canonicalJson(root)) writeRoot(root)
        return reports
    }

    // The document is read but never written, so any change the inspection makes to it is not
    // stored.
    @Synchronized
    fun rejectFinancialReintroduced(scope: QueueScope, request: JSONObject) {
        PairedCustomerFinancialQueueInspection.rejectReintroduced(
            readRoot(false),
            scope,
            request
        )
    }

    @Synchronized
    fun acceptCustomerDeviceResponse(
        scope: QueueScope,
        response: JSONObject,
        sentReports: JSONArray? = null,
        benefitQueue: JSONObject? = null
    ): Boolean {
        // A response without the result extension is ignored without touching storage.
        if (!PairedCustomerQueueCleanup.hasResultExtension(response)) return false
        val root = readRoot(false)
        val before = PairedHubProtocol.canonicalJson(root)
        // Use control sees the response first, then sent reports are acknowledged, then cleanup
        // observes the response, and only after that are the remaining reports collected.
        PairedCustomerUseControl.observe(root, scope, response)
        PairedCustomerQueueCleanup.acknowledgeReports(
            root,
            scope,
            response.optJSONArray("customerDeviceResultAcknowledgements") ?: JSONArray(),
            sentReports
        )
        PairedCustomerQueueCleanup.observe(root, scope, response)
        val pending = PairedCustomerQueueCleanup.collectReports(
            root,
            scope,
            clock(),
            benefitQueue
        )
        if (before != PairedHubProtocol.canonicalJson(root)) writeRoot(root)
        // True means reports are still pending after this response, measured after the
        // acknowledgements were applied.
        return pending.length() > 0
    }

    // Takes ready entries in stored order, all of one scope, up to MAX_BATCH entries and
    // PUSH_BYTE_BUDGET bytes. It marks them transferring, increments their attempt counts and
    // writes. It returns null when nothing is selected. The scope is requiredScope if given,
    // otherwise the scope of the first group taken.
    @Synchronized
    fun beginBatch(requiredScope: QueueScope? = null): PendingBatch? {
        val root = readRoot(true)
        val now = clock()
        val entries = root.getJSONArray(KEY_ENTRIES)
        val selected = ArrayList<JSONObject>()
        val operations = JSONArray()
        var selectedScope = requiredScope
        // Records that entries were moved to review, so the document is written even when no batch
        // is returned.
        var quarantinedUnsatisfiable = false
        val entriesById = (0 until entries.length()).associate { index ->
            val entry = entries.getJSONObject(index)
            entry.getString(KEY_OPERATION_ID) to entry
        }
        // Entries whose metadata references other operations are sent together with those
        // referenced operations; a referenced operation is never sent on its own.
        val reviewDependencies = linkedMapOf<String, List<String>>()
        // Entries without an envelope are skipped; completeLocked removes the envelope once an
        // entry is settled.
        for (index in 0 until entries.length()) {
            val entry = entries.getJSONObject(index)
            val envelope = entry.optJSONObject(KEY_ENVELOPE) ?: continue
            val dependencies = authorReviewDependencyIds(envelope)
            if (dependencies.isNotEmpty()) {
                reviewDependencies[entry.getString(KEY_OPERATION_ID)] = dependencies
            }
        }
        // Every ID that some entry references. These are never group leaders in the loop below and
        // reach a batch only inside a referencing entry's group.
        val dependencyIds = reviewDependencies.values.flatten().toSet()
        val handledIds = linkedSetOf<String>()
        for (index in 0 until entries.length()) {
            val entry = entries.getJSONObject(index)
            val operationId = entry.getString(KEY_OPERATION_ID)
            // handledIds holds entries already selected or quarantined during this call, so they
            // are not looked at twice.
            if (operationId in handledIds || operationId in dependencyIds) continue
            if (!beginBatchIsReady(now, root, entry)) continue
            val entryScope = scopeFromJson(entry.getJSONObject(KEY_SCOPE))
            // An entry of another scope is passed over and the scan goes on, unlike a size
            // overflow, which ends the scan.
            if (selectedScope != null && selectedScope != entryScope) continue
            val group = ArrayList<JSONObject>()
            val dependencies = reviewDependencies[operationId]
            if (dependencies == null) {
                group.add(entry)
            } else {
                // Grows the group until nothing changes. Any entry that is referenced, or that
                // references something already in the set, joins, and adds its own references.
                // Example: C1 refers to A, C2 to A and B, C3 to B. Starting at C1 the set is {A}.
                // C2 joins through A and adds B, then C3 joins through B, giving the group A, B,
                // C1, C2, C3.
                val correctionIds = linkedSetOf(operationId)
                val dependencySet = linkedSetOf<String>()
                dependencySet.addAll(dependencies)
                var changed = true
                while (changed) {
                    changed = false
                    for ((candidateId, candidateDependencies) in reviewDependencies) {
                        if (candidateId in correctionIds) continue
                        if (candidateId in dependencySet || candidateDependencies.any { it in dependencySet }) {
                            correctionIds.add(candidateId)
                            dependencySet.addAll(candidateDependencies)
                            changed = true
                        }
                    }
                }
                // mapNotNull drops IDs with no stored entry. The size comparisons below then
                // reject any group that references an operation no longer in the queue.
                val dependencyEntries = dependencySet.mapNotNull { entriesById[it] }
                val correctionEntries = correctionIds.mapNotNull { entriesById[it] }
                // Every member must exist, be ready and share the leader's scope. A single
                // referenced entry that is still waiting holds back the whole group.
                val eligibleGroup = dependencyEntries.size == dependencySet.size &&
                    correctionEntries.size == correctionIds.size &&
                    (dependencyEntries + correctionEntries).all { candidate ->
                        beginBatchIsReady(now, root, candidate) &&
                            scopeFromJson(candidate.getJSONObject(KEY_SCOPE)) == entryScope
                    }
                // The referenced operations and every entry depending on them form one group,
                // which is sent whole or not at all.
                if (!eligibleGroup) continue
                // Referenced operations are placed before the entries that reference them, and
                // that order is kept in the batch.
                group.addAll(dependencyEntries)
                group.addAll(correctionEntries)
            }
            // An ID that is both referenced and referencing appears once.
            val uniqueGroup = group.distinctBy { it.getString(KEY_OPERATION_ID) }
            val groupOperations = JSONArray()
            uniqueGroup.forEach { groupOperations.put(it.getJSONObject(KEY_ENVELOPE)) }
            val cursor = cursorFor(root, entryScope, create = false)?.optLong(KEY_CURSOR, 0L) ?: 0L
            // Size of the group on its own. If even that breaks a limit, no batch can ever carry
            // it.
            val groupBytes = estimatePushCoreBytes(entryScope, cursor, groupOperations)
            if (uniqueGroup.size > MAX_BATCH || groupBytes > PUSH_BYTE_BUDGET) {
                // A group that can never fit into one batch needs review; for a dependency group
                // only the entries that reference others are marked.
                val quarantine = if (dependencies == null) uniqueGroup else uniqueGroup.filter {
                    it.getString(KEY_OPERATION_ID) in reviewDependencies
                }
                quarantine.forEach { quarantinedEntry ->
                    quarantinedEntry.put(KEY_STATE, PairedSyncQueuePolicy.State.REVIEW_REQUIRED.wireName)
                    quarantinedEntry.put(KEY_LAST_ERROR_CODE, "REQUEST_TOO_LARGE")
                    quarantinedEntry.put(KEY_NEXT_ATTEMPT_AT, JSONObject.NULL)
                    quarantinedEntry.put(KEY_UPDATED_AT, now)
                    handledIds.add(quarantinedEntry.getString(KEY_OPERATION_ID))
                }
                quarantinedUnsatisfiable = true
                continue
            }
            // A copy of the operations selected so far plus this group, used to test the byte
            // budget without changing operations.
            val resultingOperations = JSONArray(PairedHubProtocol.canonicalJson(operations))
            uniqueGroup.forEach { resultingOperations.put(it.getJSONObject(KEY_ENVELOPE)) }
            // Uses break, not continue: the first group that does not fit ends selection, so later
            // entries wait and stored order is kept. Example: 95 selected plus a group of 6 gives
            // 101 > MAX_BATCH, so the batch holds 95.
            if (
                selected.size + uniqueGroup.size > MAX_BATCH ||
                estimatePushCoreBytes(entryScope, cursor, resultingOperations) > PUSH_BYTE_BUDGET
            ) break
            // The first group taken fixes the scope when no requiredScope was given; later groups
            // of other scopes were already skipped above.
            if (selectedScope == null) selectedScope = entryScope
            selected.addAll(uniqueGroup)
            uniqueGroup.forEach { operations.put(it.getJSONObject(KEY_ENVELOPE)) }
            handledIds.addAll(uniqueGroup.map { it.getString(KEY_OPERATION_ID) })
            if (selected.size == MAX_BATCH) break
        }
        if (selected.isEmpty()) {
            if (quarantinedUnsatisfiable) writeRoot(root)
            return null
        }
        val operationOutput = JSONArray()
        // Each selected entry counts one more attempt. The returned operations are canonical
        // copies, so changes the caller makes to them do not reach stored envelopes.
        selected.forEach { entry ->
            entry.put(KEY_STATE, PairedSyncQueuePolicy.State.TRANSFERRING.wireName)
            entry.put(KEY_ATTEMPT_COUNT, entry.optInt(KEY_ATTEMPT_COUNT, 0) + 1)
            entry.put(KEY_LAST_ERROR_CODE, JSONObject.NULL)
            entry.put(KEY_NEXT_ATTEMPT_AT, JSONObject.NULL)
            entry.put(KEY_UPDATED_AT, now)
            operationOutput.put(JSONObject(PairedHubProtocol.canonicalJson(entry.getJSONObject(KEY_ENVELOPE))))
        }
        // Written before returning, so the entries are already transferring on disk when the
        // caller sends them. If the process ends, the next store instance's first recovering read
        // puts them back to queued.
        writeRoot(root)
        // The cursor is read again for the chosen scope, and is 0 when that scope has none.
        return PendingBatch(
            selected.map { it.getString(KEY_OPERATION_ID) },
            operationOutput,
            cursorFor(root, requireNotNull(selectedScope), create = false)?.optLong(KEY_CURSOR, 0L) ?: 0L,
            requireNotNull(selectedScope).realmId,
            requireNotNull(selectedScope).deviceId,
            requireNotNull(selectedScope).storeId
        )
    }

    // Ready means queued or awaiting_network, with no retry time or one at or before now, an
    // envelope still present, and approval from PairedCustomerUseControl. Example: nextAttemptAt
    // 5000 with now 4000 is not ready. awaiting_auth and review_required entries are never ready.
    private fun beginBatchIsReady(now: Long, root: JSONObject, entry: JSONObject): Boolean {
        val state = entry.getString(KEY_STATE)
        if (state != "queued" && state != "awaiting_network") return false
        // Entries waiting for a scheduled retry time are not ready yet.
        if ((optLongOrNull(entry, KEY_NEXT_ATTEMPT_AT) ?: 0L) > now) return false
        val envelope = entry.optJSONObject(KEY_ENVELOPE) ?: return false
        return PairedCustomerUseControl.allowed(root, envelope)
    }

    // With a commit fence, the fence decides when the locked commit runs, and customer cleanup
    // from the response is applied only in that case.
    fun complete(
        batch: PendingBatch,
        response: JSONObject,
        commitFence: ((() -> Unit) -> Unit)? = null
    ): JSONObject {
        // Stays null if the fence never calls commit, and then INVALID_ACK is thrown.
        var completion: JSONObject? = null
        // complete is not @Synchronized, so commit takes the instance lock itself and the fence
        // can run outside it.
        fun commit() {
            synchronized(this) {
                completion = completeLocked(batch, response, commitFence != null)
            }
        }
        if (commitFence == null) commit() else commitFence(::commit)
        return completion ?: throw QueueStoreException("INVALID_ACK")
    }

    // Any exception before writeRoot leaves the stored document unchanged, because root is a fresh
    // in-memory copy read for this call. Entries changed in the loop are therefore not stored
    // unless the whole response checks out.
    private fun completeLocked(
        batch: PendingBatch,
        response: JSONObject,
        trustedCustomerCleanup: Boolean
    ): JSONObject {
        val root = readRoot(false)
        val entries = root.getJSONArray(KEY_ENTRIES)
        val entriesById = (0 until entries.length()).associate { index ->
            val entry = entries.getJSONObject(index)
            entry.getString(KEY_OPERATION_ID) to entry
        }
        // A missing acknowledgements array, or any element that is not an object, rejects the
        // whole response.
        val acknowledgements = response.optJSONArray("acknowledgements") ?: throw QueueStoreException("INVALID_ACK")
        val acknowledgementsById = linkedMapOf<String, JSONObject>()
        for (index in 0 until acknowledgements.length()) {
            val item = acknowledgements.optJSONObject(index) ?: throw QueueStoreException("INVALID_ACK")
            val operationId = item.optString("operationId")
            // Blank IDs and IDs acknowledged twice are both rejected.
            if (operationId.isBlank() || acknowledgementsById.put(operationId, item) != null) {
                throw QueueStoreException("INVALID_ACK")
            }
        }
        // The acknowledged IDs must match the batch exactly. Example: batch [A, B] with acks [A]
        // or [A, B, C] gives INVALID_ACK.
        if (batch.operationIds.toSet() != acknowledgementsById.keys) throw QueueStoreException("INVALID_ACK")
        // One receipt ID is shared by every entry in the batch and by the result record below.
        val receiptId = UUID.randomUUID().toString()
        val now = clock()
        batch.operationIds.forEach { operationId ->
            val entry = entriesById[operationId] ?: throw QueueStoreException("INVALID_ACK")
            // Entries must still be transferring. A second complete for the same batch fails, and
            // so does one after pauseForAuthBoundary moved the entries.
            if (entry.getString(KEY_STATE) != PairedSyncQueuePolicy.State.TRANSFERRING.wireName) {
                throw QueueStoreException("INVALID_ACK")
            }
            val ack = acknowledgementsById.getValue(operationId)
            val status = ack.optString("status")
            // applied and duplicate settle as acknowledged; rejected, conflict and customer
            // redaction need review. Any other status rejects the response.
            val state = when (status) {
                "applied" -> PairedSyncQueuePolicy.State.ACKNOWLEDGED
                "rejected" -> PairedSyncQueuePolicy.State.REVIEW_REQUIRED
                "conflict" -> PairedSyncQueuePolicy.State.REVIEW_REQUIRED
                "redacted_by_customer_request" -> {
                    // Checked while the entry still holds its envelope, because the check compares
                    // the ack with the queued recordId and payloadHash.
                    validateCustomerCleanupAck(entry, ack, response, batch)
                    PairedSyncQueuePolicy.State.REVIEW_REQUIRED
                }
                "duplicate" -> PairedSyncQueuePolicy.State.ACKNOWLEDGED
                else -> throw QueueStoreException("INVALID_ACK")
            }
            entry.put(KEY_STATE, state.wireName)
            entry.put(
                KEY_LAST_ERROR_CODE,
                if (status == "redacted_by_customer_request") {
                    "CUSTOMER_DATA_REQUEST_CLEANUP_PENDING"
                } else {
                    // A missing or blank errorCode is stored as JSON null.
                    ack.optString("errorCode").ifBlank { JSONObject.NULL }
                }
            )
            entry.put(KEY_RESULT_RECEIPT_ID, receiptId)
            entry.put(KEY_UPDATED_AT, now)
            // Without an envelope a settled entry can never be ready again and is left out of
            // dependency mapping. Its fingerprint stays, so reuse checks in enqueue still apply.
            entry.remove(KEY_ENVELOPE)
        }
        if (trustedCustomerCleanup) {
            PairedCustomerQueueCleanup.apply(root, batch, response, now)
        }
        // The result keeps the canonical response and the current authority record. results
        // returns it, acknowledge removes it, and beginAuthorityRecovery archives it.
        root.getJSONArray(KEY_RESULTS).put(
            JSONObject()
                .put("receiptId", receiptId)
                .put("operationIds", JSONArray(batch.operationIds))
                .put("scope", QueueScope(batch.realmId, batch.deviceId, batch.storeId).toJson())
                .put("response", JSONObject(PairedHubProtocol.canonicalJson(response)))
                .put(
                    "authority",
                    root.optJSONObject(KEY_AUTHORITY) ?: JSONObject.NULL
                )
                .put("createdAt", now)
        )
        // The job attempt counter is reset whenever a batch completes.
        root.put(KEY_JOB_ATTEMPT_COUNT, 0)
        writeRoot(root)
        return JSONObject()
            .put("receiptId", receiptId)
            .put("operationIds", JSONArray(batch.operationIds))
    }

    // Any mismatch throws INVALID_ACK. The ack must tie the queued customerWorkspaces record to
    // one or more customer data requests, each matched by exactly one bundle in the response.
    private fun validateCustomerCleanupAck(
        entry: JSONObject,
        ack: JSONObject,
        response: JSONObject,
        batch: PendingBatch
    ) {
        val envelope = entry.optJSONObject(KEY_ENVELOPE) ?: throw QueueStoreException("INVALID_ACK")
        // The response and the ack must both be contract version 1 for the batch's realm. The
        // ack's store and record and payload hash must match the batch and the queued envelope,
        // and it must be flagged as redacted.
        val valid = response.optInt("contractVersion") == 1 &&
            response.optString("realmId") == batch.realmId &&
            ack.optInt("contractVersion") == 1 &&
            ack.optString("realmId") == batch.realmId &&
            ack.optString("storeId") == batch.storeId &&
            ack.optString("storeName") == "customerWorkspaces" &&
            envelope.optString("storeName") == "customerWorkspaces" &&
            ack.optString("recordId") == envelope.optString("recordId") &&
            ack.optString("payloadHash") == envelope.optString("payloadHash") &&
            ack.optBoolean("redactedByCustomerDataRequest")
        if (!valid) throw QueueStoreException("INVALID_ACK")
        val requestIds = ack.optJSONArray("customerDataRequestIds")
            ?: throw QueueStoreException("INVALID_ACK")
        val bundles = response.optJSONArray("customerDataRequests")
            ?: throw QueueStoreException("INVALID_ACK")
        val seen = linkedSetOf<String>()
        // An empty request list is rejected.
        if (requestIds.length() == 0) throw QueueStoreException("INVALID_ACK")
        for (index in 0 until requestIds.length()) {
            val requestId = requestIds.optString(index)
            // Request IDs must be non-blank and not repeated within the ack.
            if (requestId.isBlank() || !seen.add(requestId)) throw QueueStoreException("INVALID_ACK")
            // Bundles are matched by request.requestId. Zero or two matches for one ID both give
            // INVALID_ACK.
            val matches = (0 until bundles.length()).mapNotNull { indexBundle ->
                bundles.optJSONObject(indexBundle)
            }.filter { bundle ->
                bundle.optJSONObject("request")?.optString("requestId") == requestId
            }
            if (matches.size != 1) throw QueueStoreException("INVALID_ACK")
            val bundle = matches.single()
            val bundleRequest = bundle.optJSONObject("request") ?: throw QueueStoreException("INVALID_ACK")
            val receipt = bundle.optJSONObject("receipt") ?: throw QueueStoreException("INVALID_ACK")
            // The bundle, its request and its receipt must agree on store and customer, where the
            // customer is the ack's recordId. The target hash must carry the sha256: prefix and
            // match on both sides. The receipt must be processed or partial, with serverSeq and
            // recordRevision at least 1. Example: receipt status "pending" fails.
            val bundleValid = bundle.optString("schema") == "customer-data-request-sync-v1" &&
                bundle.optString("realmId") == batch.realmId &&
                bundle.optString("storeId") == batch.storeId &&
                bundleRequest.optString("storeId") == batch.storeId &&
                receipt.optString("storeId") == batch.storeId &&
                receipt.optString("requestId") == requestId &&
                bundle.optString("customerId") == ack.optString("recordId") &&
                bundleRequest.optString("customerId") == ack.optString("recordId") &&
                receipt.optString("customerId") == ack.optString("recordId") &&
                bundleRequest.optString("targetHash").startsWith("sha256:") &&
                receipt.optString("targetHash") == bundleRequest.optString("targetHash") &&
                receipt.optString("status") in setOf("processed", "partial") &&
                receipt.optLong("serverSeq") >= 1L &&
                receipt.optLong("recordRevision") >= 1L
            if (!bundleValid) throw QueueStoreException("INVALID_ACK")
        }
    }

    // Only entries of this batch that are still transferring change; all others are left as they
    // are. The error code picks the state through the policy's disposition.
    @Synchronized
    fun fail(batch: PendingBatch, errorCode: String): JSONObject {
        val root = readRoot(false)
        val disposition = PairedSyncQueuePolicy.failureDisposition(errorCode)
        val now = clock()
        val selected = batch.operationIds.toSet()
        val entries = root.getJSONArray(KEY_ENTRIES)
        for (index in 0 until entries.length()) {
            val entry = entries.getJSONObject(index)
            if (entry.getString(KEY_OPERATION_ID) !in selected || entry.getString(KEY_STATE) != "transferring") continue
            val state = when (disposition) {
                PairedSyncQueuePolicy.FailureDisposition.RETRY_NETWORK -> PairedSyncQueuePolicy.State.AWAITING_NETWORK
                PairedSyncQueuePolicy.FailureDisposition.WAIT_FOR_AUTH -> PairedSyncQueuePolicy.State.AWAITING_AUTH
                PairedSyncQueuePolicy.FailureDisposition.REQUIRE_REVIEW -> PairedSyncQueuePolicy.State.REVIEW_REQUIRED
            }
            entry.put(KEY_STATE, state.wireName)
            entry.put(KEY_LAST_ERROR_CODE, errorCode)
            entry.put(
                KEY_NEXT_ATTEMPT_AT,
                if (state == PairedSyncQueuePolicy.State.AWAITING_NETWORK) {
                    // beginBatch already counted this attempt, so the first failure passes 1 to
                    // the policy.
                    PairedSyncQueuePolicy.nextAttemptAt(now, entry.optInt(KEY_ATTEMPT_COUNT, 1))
                } else {
                    JSONObject.NULL
                }
            )
            entry.put(KEY_UPDATED_AT, now)
        }
        writeRoot(root)
        return statusFromRoot(root)
    }

    // Moves every pending entry to awaiting_auth, where it stays until retry() is called.
    @Synchronized
    fun pauseForAuthBoundary(errorCode: String): JSONObject {
        // A recovering read, so on this instance's first read any transferring entries turn queued
        // first and are then paused along with the rest.
        val root = readRoot(true)
        val entries = root.getJSONArray(KEY_ENTRIES)
        val now = clock()
        for (index in 0 until entries.length()) {
            val entry = entries.getJSONObject(index)
            // review_required, acknowledged and awaiting_auth entries keep their state and error.
            if (
                entry.getString(KEY_STATE) !in setOf(
                    "queued",
                    "transferring",
                    "awaiting_network"
                )
            ) continue
            entry.put(KEY_STATE, PairedSyncQueuePolicy.State.AWAITING_AUTH.wireName)
            entry.put(KEY_LAST_ERROR_CODE, errorCode)
            entry.put(KEY_NEXT_ATTEMPT_AT, JSONObject.NULL)
            entry.put(KEY_UPDATED_AT, now)
        }
        // Sets the counter to a fixed 6 rather than 0. statusFromRoot passes this value to
        // PairedSyncQueuePolicy.shouldScheduleJob; retry and other calls reset it.
        root.put(KEY_JOB_ATTEMPT_COUNT, 6)
        writeRoot(root)
        return statusFromRoot(root)
    }

    /**
     * Switches to a new authority: archives the results of this scope together with the entries
     * they settled, marks this scope's entries that still carry an envelope (except customer
     * workspaces and programs) for review, and resets the scope's cursor.
     */
    @Synchronized
    fun beginAuthorityRecovery(
        scope: QueueScope,
        authorityInstanceId: String,
        recoveryRegistrationId: String
    ): JSONObject {
        // Blank IDs raise IllegalArgumentException, not QueueStoreException.
        if (authorityInstanceId.isBlank() || recoveryRegistrationId.isBlank()) {
            throw IllegalArgumentException("INVALID_REQUEST")
        }
        val root = readRoot(true)
        val previous = root.optJSONObject(KEY_AUTHORITY)
        // When the same authority and registration are already recorded, the call returns status
        // without writing, so repeating it changes nothing.
        if (
            previous?.optString("authorityInstanceId") == authorityInstanceId &&
            previous.optString("recoveryRegistrationId") == recoveryRegistrationId
        ) return statusFromRoot(root, scope)
        val now = clock()
        val archived = root.optJSONArray("archivedResults") ?: JSONArray().also {
            root.put("archivedResults", it)
        }
        val retainedResults = JSONArray()
        val archivedResultIds = linkedSetOf<String>()
        val results = root.getJSONArray(KEY_RESULTS)
        for (index in 0 until results.length()) {
            val result = results.getJSONObject(index)
            // Results of this scope are copied into the archive with archivedAt and reason.
            // Results of other scopes stay.
            if (scopeFromJson(result.getJSONObject(KEY_SCOPE)) == scope) {
                archivedResultIds.add(result.getString("receiptId"))
                archived.put(
                    JSONObject(result.toString())
                        .put("archivedAt", now)
                        .put("archiveReason", "AUTHORITY_RECOVERY")
                )
            } else {
                retainedResults.put(result)
            }
        }
        val archivedEntries = root.optJSONArray("archivedEntries") ?: JSONArray().also {
            root.put("archivedEntries", it)
        }
        val retainedEntries = JSONArray()
        var quarantined = 0
        val entries = root.getJSONArray(KEY_ENTRIES)
        for (index in 0 until entries.length()) {
            val entry = entries.getJSONObject(index)
            // archivedResultIds holds only receipts of this scope's results, so only entries
            // settled by those results are archived and dropped from entries.
            if (entry.optString(KEY_RESULT_RECEIPT_ID) in archivedResultIds) {
                // Entries settled by an archived result are archived with it.
                archivedEntries.put(
                    JSONObject(entry.toString())
                        .put("archivedAt", now)
                        .put("archiveReason", "AUTHORITY_RECOVERY")
                )
                continue
            }
            val envelope = entry.optJSONObject(KEY_ENVELOPE)
            // Unsettled entries of this scope, which still hold an envelope, go to review unless
            // they belong to customerWorkspaces or programs. Entries of those two stores keep
            // their state and can still be sent.
            if (
                scopeFromJson(entry.getJSONObject(KEY_SCOPE)) == scope &&
                envelope != null &&
                envelope.optString("storeName") !in setOf("customerWorkspaces", "programs")
            ) {
                entry.put(KEY_STATE, PairedSyncQueuePolicy.State.REVIEW_REQUIRED.wireName)
                entry.put(KEY_LAST_ERROR_CODE, "AUTHORITY_RECOVERY_REVIEW_REQUIRED")
                entry.put(KEY_NEXT_ATTEMPT_AT, JSONObject.NULL)
                entry.put(KEY_UPDATED_AT, now)
                quarantined++
            }
            retainedEntries.put(entry)
        }
        root.put(KEY_RESULTS, retainedResults)
        root.put(KEY_ENTRIES, retainedEntries)
        // The cursor is reset to 0 and created if missing, so the next batch for this scope
        // reports 0.
        cursorFor(root, scope, create = true)?.put(KEY_CURSOR, 0)
        // The new authority record replaces the old one, and completeLocked copies it into later
        // results.
        root.put(
            KEY_AUTHORITY,
            JSONObject()
                .put("authorityInstanceId", authorityInstanceId)
                .put("recoveryRegistrationId", recoveryRegistrationId)
                .put("activatedAt", now)
        )
        root.put(KEY_JOB_ATTEMPT_COUNT, 0)
        writeRoot(root)
        return statusFromRoot(root, scope)
            .put("archivedResultCount", archivedResultIds.size)
            .put("quarantinedOperationCount", quarantined)
            .put("authorityInstanceId", authorityInstanceId)
            .put("recoveryRegistrationId", recoveryRegistrationId)
    }

    @Synchronized
    fun retry(scope: QueueScope? = null): JSONObject {
        val root = readRoot(true)
        val entries = root.getJSONArray(KEY_ENTRIES)
        val now = clock()
        for (index in 0 until entries.length()) {
            val entry = entries.getJSONObject(index)
            if (scope != null && scopeFromJson(entry.getJSONObject(KEY_SCOPE)) != scope) continue
            if (entry.getString(KEY_STATE) !in setOf("awaiting_network", "awaiting_auth")) continue
            entry.put(KEY_STATE, PairedSyncQueuePolicy.State.QUEUED.wireName)
            entry.put(KEY_LAST_ERROR_CODE, JSONObject.NULL)
            entry.put(KEY_NEXT_ATTEMPT_AT, JSONObject.NULL)
            entry.put(KEY_UPDATED_AT, now)
        }
        root.put(KEY_JOB_ATTEMPT_COUNT, 0)
        writeRoot(root)
        return statusFromRoot(root, scope)
    }

    @Synchronized
    fun incrementJobAttempt(): JSONObject {
        val root = readRoot(true)
        root.put(KEY_JOB_ATTEMPT_COUNT, root.optInt(KEY_JOB_ATTEMPT_COUNT, 0) + 1)
        writeRoot(root)
        return statusFromRoot(root)
    }

    @Synchronized
    fun status(scope: QueueScope? = null): JSONObject = statusFromRoot(readRoot(true), scope)

    @Synchronized
    fun observeStoredFormat(): JSONObject {
        val encrypted = blobIo.read()
        if (encrypted == null) return JSONObject().put("present", false).put("version", JSONObject.NULL)
        val root = decrypt(encrypted, true)
        if (root.getInt("version") != 1) throw IllegalArgumentException("SYNC_QUEUE_STORAGE_INVALID")
        // getJSONArray throws when either array is missing, which checks the document's shape.
        root.getJSONArray(KEY_ENTRIES)
        root.getJSONArray(KEY_RESULTS)
        return JSONObject().put("present", true).put("version", root.getInt("version"))
    }

    @Synchronized
    fun results(scope: QueueScope? = null): JSONObject {
        val source = readRoot(true).getJSONArray(KEY_RESULTS)
        val matching = JSONArray()
        for (index in 0 until source.length()) {
            val result = source.getJSONObject(index)
            if (scope == null || scopeFromJson(result.getJSONObject(KEY_SCOPE)) == scope) {
                matching.put(result)
            }
        }
        return JSONObject()
            .put("results", JSONArray(PairedHubProtocol.canonicalJson(matching)))
            .put(
                "count",
                matching.length()
            )
            .put("scope", scope?.toJson() ?: JSONObject.NULL)
    }

    @Synchronized
    fun acknowledge(receiptIds: JSONArray): JSONObject {
        // The count is checked before duplicates are collapsed, so 101 IDs fail even if some
        // repeat.
        if (receiptIds.length() > MAX_RECEIPTS_PER_ACK) throw IllegalArgumentException("INVALID_RECEIPTS")
        val requested = linkedSetOf<String>()
        for (index in 0 until receiptIds.length()) {
            val normalized = receiptIds.optString(index).trim()
            // Each ID must be a version-4 UUID after trimming. One bad ID aborts the call before
            // storage is read.
            if (!UUID_PATTERN.matches(normalized)) throw QueueStoreException("INVALID_RECEIPTS")
            requested.add(normalized)
        }

        val root = readRoot(true)
        val results = root.getJSONArray(KEY_RESULTS)
        val storedReceipts = (0 until results.length())
            .map { index -> results.getJSONObject(index).getString("receiptId") }
            .toSet()
        // Example: request [R1, R2] with only R1 stored gives acknowledged [R1] and missing [R2].
        val acknowledged = requested.filter { it in storedReceipts }
        val missing = requested.filterNot { it in storedReceipts }

        val retainedResults = JSONArray()
        for (index in 0 until results.length()) {
            val result = results.getJSONObject(index)
            if (result.getString("receiptId") !in acknowledged) retainedResults.put(result)
        }
        val retainedEntries = JSONArray()
        val entries = root.getJSONArray(KEY_ENTRIES)
        for (index in 0 until entries.length()) {
            val entry = entries.getJSONObject(index)
            // Entries that still carry customer cleanup state are kept even when their receipt
            // is acknowledged.
            if (
                entry.optString(KEY_RESULT_RECEIPT_ID) !in acknowledged ||
                entry.optJSONObject("customerCleanup") != null
            ) {
                retainedEntries.put(entry)
            }
        }
        root.put(KEY_RESULTS, retainedResults)
        root.put(KEY_ENTRIES, retainedEntries)
        // Written even when nothing was acknowledged.
        writeRoot(root)
        return JSONObject()
            .put("acknowledgedReceiptIds", JSONArray(acknowledged))
            .put("missingReceiptIds", JSONArray(missing))
            .put("remainingResultCount", retainedResults.length())
    }

    // Any failed check becomes INVALID_ENVELOPE with the cause attached. A QueueStoreException
    // raised inside, such as INVALID_PAYLOAD_HASH or one from authorReviewDependencyIds, keeps its
    // own code.
    private fun validateEnvelope(operation: JSONObject) {
        try {
            require(operation.optInt("contractVersion", -1) == 1)
            require(UUID_PATTERN.matches(operation.optString(KEY_OPERATION_ID)))
            // The realm ID must begin with "demo-".
            require(operation.optString(KEY_REALM_ID).startsWith("demo-"))
            require(operation.optString(KEY_DEVICE_ID).isNotBlank())
            require(operation.optString(KEY_ACTOR_ID).isNotBlank())
            require(operation.optString("authGrantId").isNotBlank())
            // The signature may be absent or null; otherwise it must be a string.
            require(
                !operation.has(KEY_SIGNATURE) ||
                    operation.isNull(KEY_SIGNATURE) ||
                    operation.opt(KEY_SIGNATURE) is String
            )
            val payload = operation.optJSONObject("payload") ?: throw IllegalArgumentException()
            // Called only to validate the references; the returned list is not used here.
            authorReviewDependencyIds(operation)
            // The expected hash covers storeName, recordId, operation, tombstone and payload. If
            // any of these is missing, the get call throws and the operation is rejected as
            // INVALID_ENVELOPE.
            val expectedHash = PairedHubProtocol.bodySha256(
                JSONObject()
                    .put("storeName", operation.getString("storeName"))
                    .put("recordId", operation.getString("recordId"))
                    .put("operation", operation.getString("operation"))
                    .put("tombstone", operation.getBoolean("tombstone"))
                    .put("payload", payload)
            )
            if (operation.optString("payloadHash") != expectedHash) {
                throw QueueStoreException("INVALID_PAYLOAD_HASH")
            }
            // Builds a push body with blank profile fields and cursor 0 and discards it. Any
            // exception raised while building it rejects the operation.
            PairedHubProtocol.buildSyncPushBody(
                PairedHubProtocol.DeviceProfile(
                    "",
                    operation.getString(KEY_REALM_ID),
                    "",
                    "",
                    operation.getString(KEY_DEVICE_ID),
                    operation.optString("storeId", "STORE-DEFAULT")
                ),
                operation.getString(KEY_ACTOR_ID),
                operation.getString("authGrantId"),
                0L,
                JSONArray().put(operation)
            )
        } catch (error: QueueStoreException) {
            throw error
        } catch (error: Exception) {
            throw QueueStoreException("INVALID_ENVELOPE", error)
        }
    }

    // Only customerWorkspaces operations with payload.metadata can reference others.
    // authorReviewOf wins when both fields exist. The field must be an array of 1 to 20 objects,
    // each with a distinct version-4 UUID operationId other than the operation's own. Example: two
    // references to the same ID fail.
    private fun authorReviewDependencyIds(operation: JSONObject): List<String> {
        if (operation.optString("storeName") != "customerWorkspaces") return emptyList()
        val metadata = operation.optJSONObject("payload")?.optJSONObject(KEY_METADATA)
            ?: return emptyList()
        val field = when {
            metadata.has("authorReviewOf") -> "authorReviewOf"
            metadata.has("authorityRecoveryOf") -> "authorityRecoveryOf"
            else -> return emptyList()
        }
        val references = metadata.optJSONArray(field)
            ?: throw QueueStoreException("INVALID_ENVELOPE")
        if (references.length() !in 1..MAX_AUTHOR_REVIEW_REFERENCES) {
            throw QueueStoreException("INVALID_ENVELOPE")
        }
        val identifiers = linkedSetOf<String>()
        for (index in 0 until references.length()) {
            val reference = references.optJSONObject(index)
                ?: throw QueueStoreException("INVALID_ENVELOPE")
            val identifier = reference.optString("operationId").trim()
            if (
                !UUID_PATTERN.matches(identifier) ||
                identifier == operation.optString(KEY_OPERATION_ID) ||
                !identifiers.add(identifier)
            ) {
                throw QueueStoreException("INVALID_ENVELOPE")
            }
        }
        return identifiers.toList()
    }

    private fun readRoot(recoverInterruptedTransfer: Boolean): JSONObject {
        // No stored document yields a fresh empty root, which is not stored until a later write.
        val encrypted = blobIo.read() ?: run {
            // Nothing is stored yet, so there are no interrupted transfers to recover.
            if (recoverInterruptedTransfer) recoveredInterruptedTransfers = true
            return emptyRoot()
        }
        val root = decrypt(encrypted)
        // Only version 1 is accepted; anything else raises SYNC_QUEUE_STORAGE_INVALID.
        if (root.optInt("version", -1) != 1) throw QueueStoreException("SYNC_QUEUE_STORAGE_INVALID")
        root.getJSONArray(KEY_ENTRIES)
        root.getJSONArray(KEY_RESULTS)
        // Arrays missing from the stored document are added in memory, so later code can read them
        // without null checks.
        if (root.optJSONArray(KEY_CURSORS) == null) root.put(KEY_CURSORS, JSONArray())
        if (root.optJSONArray("archivedResults") == null) {
            root.put("archivedResults", JSONArray())
        }
        if (root.optJSONArray("archivedEntries") == null) {
            root.put("archivedEntries", JSONArray())
        }
        // Recovery runs at most once per instance. Later reads leave alone the entries that
        // beginBatch on this instance marked transferring, so complete and fail still find them in
        // that state.
        if (recoverInterruptedTransfer && !recoveredInterruptedTransfers) {
            var changed = false
            val entries = root.getJSONArray(KEY_ENTRIES)
            for (index in 0 until entries.length()) {
                val entry = entries.getJSONObject(index)
                // Interrupted entries go back to queued with PROCESS_INTERRUPTED and keep their
                // attempt count.
                if (entry.optString(KEY_STATE) == PairedSyncQueuePolicy.State.TRANSFERRING.wireName) {
                    entry.put(KEY_STATE, PairedSyncQueuePolicy.State.QUEUED.wireName)
                    entry.put(KEY_LAST_ERROR_CODE, "PROCESS_INTERRUPTED")
                    entry.put(KEY_NEXT_ATTEMPT_AT, JSONObject.NULL)
                    changed = true
                }
            }
            // The recovered document is written at once, before the calling method goes on.
            if (changed) writeRoot(root)
            recoveredInterruptedTransfers = true
        }
        return root
    }

    private fun emptyRoot() = JSONObject()
        .put("version", 1)
        .put(KEY_JOB_ATTEMPT_COUNT, 0)
        .put(KEY_ENTRIES, JSONArray())
        .put(KEY_RESULTS, JSONArray())
        .put("archivedResults", JSONArray())
        .put("archivedEntries", JSONArray())
        .put(KEY_CURSORS, JSONArray())

    // The store ID comes from the payload, defaulting to STORE-DEFAULT when absent. A blank one is
    // rejected.
    private fun scopeOf(operation: JSONObject): QueueScope {
        val storeId = operation.getJSONObject("payload").optString("storeId", "STORE-DEFAULT")
        if (storeId.isBlank()) throw QueueStoreException("INVALID_ENVELOPE")
        return QueueScope(
            operation.getString(KEY_REALM_ID),
            operation.getString(KEY_DEVICE_ID),
            storeId
        )
    }

    private fun scopeFromJson(value: JSONObject) = QueueScope(
        value.getString("realmId"),
        value.getString("deviceId"),
        value.getString("storeId")
    )

    // Linear search by scope. With create, a new cursor at 0 is appended to root in memory and is
    // stored only when root is written.
    private fun cursorFor(root: JSONObject, scope: QueueScope, create: Boolean): JSONObject? {
        val cursors = root.optJSONArray(KEY_CURSORS) ?: JSONArray().also { root.put(KEY_CURSORS, it) }
        for (index in 0 until cursors.length()) {
            val cursor = cursors.getJSONObject(index)
            if (scopeFromJson(cursor.getJSONObject(KEY_SCOPE)) == scope) return cursor
        }
        if (!create) return null
        return JSONObject()
            .put(KEY_SCOPE, scope.toJson())
            .put(KEY_CURSOR, 0)
            .also { cursors.put(it) }
    }

    // The canonical plaintext is what gets encrypted. The size check adds TAG_BYTES because GCM
    // output is the plaintext plus a 16-byte tag, which matches the range decrypt accepts. The
    // magic number, IV and length header are not counted.
    private fun writeRoot(
        root: JSONObject,
        allowedDocumentBytes: Int = maxDocumentBytes
    ) {
        val canonicalPlaintext = PairedHubProtocol
            .canonicalJson(root)
            .toByteArray(Charsets.UTF_8)
        if (canonicalPlaintext.size + TAG_BYTES > allowedDocumentBytes) {
            // The stored document stays unchanged when the new one would not fit.
            throw QueueStoreException("SYNC_QUEUE_CAPACITY_REACHED")
        }
        blobIo.write(encrypt(canonicalPlaintext))
    }

    // Counts start at zero for every known state. The operations list, and so pendingCount,
    // includes entries of this scope in any state. retryScheduled comes from the policy, using the
    // job attempt counter and the number of queued, transferring and awaiting_network entries.
    private fun statusFromRoot(root: JSONObject, queueScope: QueueScope? = null): JSONObject {
        val counts = JSONObject()
        PairedSyncQueuePolicy.State.values().forEach { counts.put(it.wireName, 0) }
        val operations = JSONArray()
        var retryable = 0
        val entries = root.getJSONArray(KEY_ENTRIES)
        for (index in 0 until entries.length()) {
            val entry = entries.getJSONObject(index)
            if (
                queueScope != null &&
                scopeFromJson(entry.getJSONObject(KEY_SCOPE)) != queueScope
            ) continue
            val state = entry.getString(KEY_STATE)
            counts.put(state, counts.optInt(state, 0) + 1)
            if (state in setOf("queued", "transferring", "awaiting_network")) retryable++
            operations.put(
                JSONObject()
                    .put(KEY_OPERATION_ID, entry.getString(KEY_OPERATION_ID))
                    .put(KEY_STATE, state)
                    .put(KEY_ATTEMPT_COUNT, entry.optInt(KEY_ATTEMPT_COUNT, 0))
                    .put(KEY_LAST_ERROR_CODE, entry.opt(KEY_LAST_ERROR_CODE) ?: JSONObject.NULL)
                    .put(KEY_NEXT_ATTEMPT_AT, entry.opt(KEY_NEXT_ATTEMPT_AT) ?: JSONObject.NULL)
            )
        }
        val jobAttemptCount = root.optInt(KEY_JOB_ATTEMPT_COUNT, 0)
        return JSONObject()
            .put("counts", counts)
            .put("pendingCount", operations.length())
            .put("resultCount", resultCountForScope(root.getJSONArray(KEY_RESULTS), queueScope))
            .put(
                "lastPulledServerSeq",
                queueScope?.let { scope -> cursorFor(root, scope, create = false)?.optLong(KEY_CURSOR, 0L) }
                    ?: 0L
            )
            .put("operations", operations)
            .put("retryScheduled", PairedSyncQueuePolicy.shouldScheduleJob(jobAttemptCount, retryable))
            .put("jobAttemptCount", jobAttemptCount)
            .put("scope", queueScope?.toJson() ?: JSONObject.NULL)
            .put("customerDataRequestCopies", PairedCustomerQueueCleanup.summaries(root, queueScope))
    }

    // A null scope counts every result.
    private fun resultCountForScope(results: JSONArray, scope: QueueScope?): Int {
        if (scope == null) return results.length()
        var count = 0
        for (index in 0 until results.length()) {
            if (
                scopeFromJson(results.getJSONObject(index).getJSONObject(KEY_SCOPE)) == scope
            ) count++
        }
        return count
    }

    // A fresh cipher is used per call, and the provider picks the IV on init, which must be 12
    // bytes. The fixed AAD ties the ciphertext to this store. The output layout is the magic int,
    // the IV, the ciphertext length int, then the ciphertext with its tag.
    private fun encrypt(plaintext: ByteArray): ByteArray = try {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, keyProvider())
        val iv = cipher.iv ?: throw QueueStoreException("SYNC_QUEUE_STORAGE_FAILED")
        require(iv.size == IV_BYTES) { "SYNC_QUEUE_STORAGE_FAILED" }
        cipher.updateAAD(AAD)
        val ciphertext = cipher.doFinal(plaintext)
        ByteArrayOutputStream().also { bytes ->
            DataOutputStream(bytes).use { output ->
                output.writeInt(FILE_MAGIC)
                output.write(iv)
                output.writeInt(ciphertext.size)
                output.write(ciphertext)
            }
        }.toByteArray()
    } catch (error: QueueStoreException) {
        throw error
    } catch (error: Exception) {
        throw QueueStoreException("SYNC_QUEUE_STORAGE_FAILED", error)
    }

    // Parses the layout written by encrypt. A wrong magic, a length outside TAG_BYTES to
    // maxDocumentBytes, or extra or missing trailing bytes all fail before decryption. A failed
    // GCM tag check is wrapped as SYNC_QUEUE_STORAGE_AUTH_FAILED. Example: one appended byte makes
    // available() differ from the length.
    private fun decrypt(encrypted: ByteArray, existingKeyOnly: Boolean = false): JSONObject = try {
        DataInputStream(ByteArrayInputStream(encrypted)).use { input ->
            if (input.readInt() != FILE_MAGIC) throw QueueStoreException("SYNC_QUEUE_STORAGE_AUTH_FAILED")
            val iv = ByteArray(IV_BYTES)
            input.readFully(iv)
            val ciphertextSize = input.readInt()
            if (
                ciphertextSize !in TAG_BYTES..maxDocumentBytes ||
                input.available() != ciphertextSize
            ) {
                throw QueueStoreException("SYNC_QUEUE_STORAGE_AUTH_FAILED")
            }
            val ciphertext = ByteArray(ciphertextSize)
            input.readFully(ciphertext)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // When only an existing key may be used, a missing keystore key is never recreated.
            val key = if (existingKeyOnly && blobIo is AndroidAtomicBlobIo) {
                requireExistingAndroidKey()
            } else {
                keyProvider()
            }
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
            cipher.updateAAD(AAD)
            JSONObject(String(cipher.doFinal(ciphertext), Charsets.UTF_8))
        }
    } catch (error: QueueStoreException) {
        throw error
    } catch (error: Exception) {
        throw QueueStoreException("SYNC_QUEUE_STORAGE_AUTH_FAILED", error)
    }

    // AtomicFile writes to a new file and switches it in on finishWrite. failWrite discards a
    // partial write, so a failed write keeps the previous document.
    internal class AndroidAtomicBlobIo(target: File) : BlobIo {
        private val atomicFile: AtomicFile

        init {
            target.parentFile?.mkdirs()
            atomicFile = AtomicFile(target)
        }

        /**
         * Returns null when the base file does not exist, which readRoot treats as an empty queue.
         */
        override fun read(): ByteArray? {
            if (!atomicFile.baseFile.exists()) return null
            return atomicFile.openRead().use { it.readBytes() }
        }

        override fun write(bytes: ByteArray) {
            val output = atomicFile.startWrite()
            try {
                output.write(bytes)
                atomicFile.finishWrite(output)
            } catch (error: Exception) {
                atomicFile.failWrite(output)
                // Write failures are wrapped as SYNC_QUEUE_STORAGE_FAILED, as encrypt wraps its
                // own errors.
                throw QueueStoreException("SYNC_QUEUE_STORAGE_FAILED", error)
            }
        }
    }

    companion object {
        /**
         * Keystore alias shared by ensureAndroidKey and requireExistingAndroidKey.
         */
        const val KEY_ALIAS = "bc_paired_sync_queue_v1"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val IV_BYTES = 12
        private const val TAG_BYTES = 16
        private const val TAG_BITS = 128
        private const val FILE_MAGIC = 0x42435131
        private const val DOCUMENT_VERSION = 1
        /**
         * Default for maxDocumentBytes, which bounds writes and the ciphertext length accepted by
         * decrypt.
         */
        private const val MAX_DOCUMENT_BYTES = 16777216
        /**
         * Default for acknowledgementReserveBytes, which is subtracted only from enqueue's write
         * limit.
         */
        private const val ACKNOWLEDGEMENT_RESERVE_BYTES = 1114112
        /**
         * Upper bound on IDs per acknowledge call, checked before duplicates are removed.
         */
        private const val MAX_RECEIPTS_PER_ACK = 100
        private const val MAX_AUTHOR_REVIEW_REFERENCES = 20
        private val AAD = "bc-paired-sync-queue-v1".toByteArray(Charsets.UTF_8)
        /**
         * Matches version-4 UUIDs with the standard variant, case-insensitive, with no surrounding
         * whitespace.
         */
        private val UUID_PATTERN = Regex(
            "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-4[0-9a-fA-F]{3}-" +
                "[89abAB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$"
        )

        internal fun runtimeDocumentVersion(): Int = DOCUMENT_VERSION

        /**
         * Returns the existing key or creates an AES key for GCM without padding. Randomized
         * encryption is required, so the provider always picks the IV, which is why encrypt reads
         * cipher.iv instead of supplying one.
         */
        private fun ensureAndroidKey(): SecretKey {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            if (keyStore.containsAlias(KEY_ALIAS)) return keyStore.getKey(KEY_ALIAS, null) as SecretKey
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            generator.init(
                KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .setUserAuthenticationRequired(false)
                    .build()
            )
            return generator.generateKey()
        }

        /**
         * Unlike ensureAndroidKey, a missing alias fails with SYNC_QUEUE_STORAGE_AUTH_FAILED
         * instead of creating a new key.
         */
        private fun requireExistingAndroidKey(): SecretKey {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            if (!keyStore.containsAlias(KEY_ALIAS)) {
                throw QueueStoreException("SYNC_QUEUE_STORAGE_AUTH_FAILED")
            }
            return keyStore.getKey(KEY_ALIAS, null) as SecretKey
        }

        /**
         * Same format as the payload hashes checked elsewhere: a "sha256:" prefix, then unpadded
         * base64url.
         */
        private fun sha256(bytes: ByteArray): String =
            "sha256:" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes))

        /**
         * Measures the canonical UTF-8 size of a push body with blank actor and grant fields.
         * beginBatch compares it with PUSH_BYTE_BUDGET. A negative cursor is counted as 0.
         */
        internal fun estimatePushCoreBytes(
            scope: QueueScope,
            lastPulledServerSeq: Long,
            operations: JSONArray
        ): Int = PairedHubProtocol.canonicalJson(
            JSONObject()
                .put("contractVersion", 1)
                .put(KEY_REALM_ID, scope.realmId)
                .put(KEY_DEVICE_ID, scope.deviceId)
                .put(KEY_STORE, scope.storeId)
                .put("requestActorId", "")
                .put("requestAuthGrantId", "")
                .put("lastPulledServerSeq", max(0L, lastPulledServerSeq))
                .put("operations", operations)
        ).toByteArray(Charsets.UTF_8).size

        /**
         * Returns null for an absent key and for JSON null alike, so both count as no retry time.
         */
        private fun optLongOrNull(value: JSONObject, key: String): Long? =
            if (value.has(key) && !value.isNull(key)) value.optLong(key) else null

        /**
         * MAX_OPERATIONS limits one enqueue call, and MAX_BATCH limits the entries in one
         * beginBatch result.
         */
        private const val MAX_OPERATIONS = 100
        private const val MAX_BATCH = 100
        const val PUSH_BYTE_BUDGET = 983040
        private const val KEY_OPERATION_ID = "operationId"
        private const val KEY_REALM_ID = "realmId"
        private const val KEY_DEVICE_ID = "deviceId"
        private const val KEY_STORE = "storeId"
        private const val KEY_ACTOR_ID = "actorId"
        private const val KEY_STATE = "state"
        private const val KEY_SIGNATURE = "operationSignature"
        private const val KEY_ENVELOPE = "envelope"
        private const val KEY_METADATA = "metadata"
        private const val KEY_ATTEMPT_COUNT = "attemptCount"
        private const val KEY_LAST_ERROR_CODE = "lastErrorCode"
        private const val KEY_NEXT_ATTEMPT_AT = "nextAttemptAt"
        private const val KEY_ENTRIES = "entries"
        private const val KEY_RESULTS = "results"
        private const val KEY_CURSORS = "cursors"
        /**
         * Cursor objects store the sequence under the same name the push body uses.
         */
        private const val KEY_CURSOR = "lastPulledServerSeq"
        private const val KEY_SCOPE = "scope"
        private const val KEY_FINGERPRINT = "fingerprint"
        private const val KEY_RESULT_RECEIPT_ID = "resultReceiptId"
        private const val KEY_CREATED_AT = "createdAt"
        private const val KEY_UPDATED_AT = "updatedAt"
        private const val KEY_JOB_ATTEMPT_COUNT = "jobAttemptCount"
        private const val KEY_AUTHORITY = "authority"
    }
}
