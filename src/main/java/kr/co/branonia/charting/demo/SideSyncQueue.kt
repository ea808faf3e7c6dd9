package kr.co.branonia.charting.demo

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.security.KeyStore
import java.util.Locale
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** The AndroidKeyStore AES-GCM key [alias] names, made on first use. */
internal fun androidKeyStoreAesKey(alias: String): SecretKey {
    val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    if (keyStore.containsAlias(alias)) return keyStore.getKey(alias, null) as SecretKey
    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    generator.init(
        KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .setUserAuthenticationRequired(false)
            .build()
    )
    return generator.generateKey()
}

/**
 * The encrypted single-document queue behind BenefitSyncQueueStore and AppointmentSyncQueueStore:
 * "entries" are requests waiting to be replayed to the hub, "results" are the hub's responses
 * waiting for the page to acknowledge them. Public methods synchronize on the instance. Each
 * mutation reads the whole document, changes it in memory and writes it back whole with one atomic
 * write, or throws and leaves the stored document as it was. Error codes carry the store's prefix,
 * for example BENEFIT_QUEUE_SCOPE_MISMATCH.
 */
internal class SideSyncQueue(
    private val codePrefix: String,
    private val blobIo: PairedSyncQueueStore.BlobIo,
    private val keyProvider: () -> SecretKey,
    private val aad: ByteArray,
    /** Maps a failure code to "auth", "review" or "network". */
    private val disposition: (String) -> String,
    private val maxDocumentBytes: Int,
    /** Bytes held back when enqueueing, so that completing an entry can still store a response. */
    private val responseReserveBytes: Int,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    /** An entry handed out by begin; complete and fail find it again by scope, action and request. */
    class Item(val scope: JSONObject, val action: String, val request: JSONObject)

    private var recoveredInterruptedTransfers = false

    /** The decrypted document, or null when nothing is stored; never rewritten. */
    @Synchronized
    fun <T> withDocument(block: (JSONObject?) -> T): T = block(readBlob()?.let(::decode))

    @Synchronized
    fun enqueue(scope: JSONObject, action: String, request: JSONObject, reject: (JSONObject) -> Unit): JSONObject {
        val queueScope = normalized(scope)
        // The callback gets a copy: it can refuse the request, but not change what is stored.
        reject(JSONObject(PairedHubProtocol.canonicalJson(request)))
        val root = readRoot(true)
        val entries = root.getJSONArray(KEY_ENTRIES)
        val fingerprint = fingerprint(action, request)
        // The same request still waiting or in transfer in this scope is reported as a duplicate
        // and not stored again; one held for review does not count.
        val existing = entries.rows().firstOrNull {
            it.inScope(queueScope) && it.optString(KEY_FINGERPRINT) == fingerprint && it.optString(KEY_STATE) != REVIEW
        }
        val id = existing?.getString(KEY_ID) ?: UUID.randomUUID().toString()
        if (existing == null) {
            val now = clock()
            entries.put(
                JSONObject()
                    .put(KEY_ID, id)
                    .put(KEY_SCOPE, queueScope)
                    .put(KEY_ACTION, action)
                    .put(KEY_REQUEST, JSONObject(PairedHubProtocol.canonicalJson(request)))
                    .put(KEY_FINGERPRINT, fingerprint)
                    .put(KEY_STATE, QUEUED)
                    .put(KEY_ATTEMPT_COUNT, 0)
                    .put(KEY_LAST_ERROR_CODE, JSONObject.NULL)
                    .put(KEY_NEXT_ATTEMPT_AT, JSONObject.NULL)
                    .put(KEY_CREATED_AT, now)
                    .put(KEY_UPDATED_AT, now)
            )
            root.put(KEY_JOB_ATTEMPT_COUNT, 0)
            writeRoot(root, maxOf(0, maxDocumentBytes - responseReserveBytes))
        }
        return JSONObject()
            .put("queued", true)
            .put("id", id)
            .put("duplicate", existing != null)
            .put("queueStatus", statusFromRoot(root, queueScope))
    }

    /**
     * Entries of a scope go out one at a time, in the order they were queued; only entries held
     * for review are passed over. The first other entry decides: it is sent when it is queued, or
     * awaiting the network and due, and otherwise nothing is sent.
     */
    @Synchronized
    fun begin(scope: JSONObject): Item? {
        val queueScope = normalized(scope)
        val root = readRoot(true)
        val head = root.getJSONArray(KEY_ENTRIES).rows()
            .firstOrNull { it.inScope(queueScope) && it.optString(KEY_STATE) != REVIEW } ?: return null
        val now = clock()
        val state = head.getString(KEY_STATE)
        if (state != QUEUED && state != AWAITING_NETWORK) return null
        if (head.optLong(KEY_NEXT_ATTEMPT_AT, 0L) > now) return null
        head.put(KEY_STATE, TRANSFERRING)
            .put(KEY_ATTEMPT_COUNT, head.optInt(KEY_ATTEMPT_COUNT, 0) + 1)
            .put(KEY_LAST_ERROR_CODE, JSONObject.NULL)
            .put(KEY_NEXT_ATTEMPT_AT, JSONObject.NULL)
            .put(KEY_UPDATED_AT, now)
        writeRoot(root)
        // Copies, so changing the item cannot change the stored entry.
        return Item(queueScope, head.getString(KEY_ACTION), JSONObject(PairedHubProtocol.canonicalJson(head.getJSONObject(KEY_REQUEST))))
    }

    /** Moves the entry in transfer to the results, with the response and its hash. */
    @Synchronized
    fun complete(item: Item, response: JSONObject): JSONObject {
        val queueScope = normalized(item.scope)
        // The response must answer for the realm and store the entry was queued under.
        if (response.opt("realmId") != queueScope.getString("realmId") ||
            response.opt("storeId") != queueScope.getString("storeId")
        ) throw QueueStoreException(code("SCOPE_MISMATCH"))
        val root = readRoot(false)
        val entries = root.getJSONArray(KEY_ENTRIES)
        // A paused entry is no longer in transfer, so its late response is refused.
        val index = transferring(entries, queueScope, item) ?: throw QueueStoreException(code("ATTEMPT_CHANGED"))
        val entry = entries.getJSONObject(index)
        val stored = JSONObject(PairedHubProtocol.canonicalJson(response))
        val responseHash = PairedHubProtocol.bodySha256(stored)
        entries.remove(index)
        root.getJSONArray(KEY_RESULTS).put(
            JSONObject()
                .put(KEY_ID, entry.getString(KEY_ID))
                .put(KEY_SCOPE, entry.getJSONObject(KEY_SCOPE))
                .put(KEY_ACTION, entry.getString(KEY_ACTION))
                .put(KEY_REQUEST, entry.getJSONObject(KEY_REQUEST))
                .put(KEY_RESPONSE, stored)
                .put(KEY_RESPONSE_HASH, responseHash)
                .put(KEY_CREATED_AT, clock())
        )
        root.put(KEY_JOB_ATTEMPT_COUNT, 0)
        writeRoot(root)
        return JSONObject().put("id", entry.getString(KEY_ID)).put(KEY_RESPONSE_HASH, responseHash)
    }

    /** Records a failed transfer; an entry that already moved on keeps its state. */
    @Synchronized
    fun fail(item: Item, errorCode: String): JSONObject {
        val queueScope = normalized(item.scope)
        val root = readRoot(false)
        val entries = root.getJSONArray(KEY_ENTRIES)
        val index = transferring(entries, queueScope, item) ?: return statusFromRoot(root, queueScope)
        val entry = entries.getJSONObject(index)
        val now = clock()
        val state = when (disposition(errorCode)) {
            "auth" -> AWAITING_AUTH
            "review" -> REVIEW
            else -> AWAITING_NETWORK
        }
        entry.put(KEY_STATE, state)
            .put(KEY_LAST_ERROR_CODE, errorCode)
            // Only network failures get a retry time; the others wait for retry() or review.
            .put(
                KEY_NEXT_ATTEMPT_AT,
                if (state == AWAITING_NETWORK) {
                    PairedSyncQueuePolicy.nextAttemptAt(now, entry.optInt(KEY_ATTEMPT_COUNT, 1))
                } else JSONObject.NULL
            )
            .put(KEY_UPDATED_AT, now)
        writeRoot(root)
        return statusFromRoot(root, queueScope)
    }

    /** Moves every waiting or transferring entry, of all scopes, to awaiting_auth until retry(). */
    @Synchronized
    fun pause(errorCode: String): JSONObject {
        val root = readRoot(true)
        val now = clock()
        for (entry in root.getJSONArray(KEY_ENTRIES).rows()) {
            if (entry.optString(KEY_STATE) !in setOf(QUEUED, TRANSFERRING, AWAITING_NETWORK)) continue
            entry.put(KEY_STATE, AWAITING_AUTH)
                .put(KEY_LAST_ERROR_CODE, errorCode)
                .put(KEY_NEXT_ATTEMPT_AT, JSONObject.NULL)
                .put(KEY_UPDATED_AT, now)
        }
        // As in PairedSyncQueueStore, a pause uses up the job attempts instead of resetting them.
        root.put(KEY_JOB_ATTEMPT_COUNT, PairedSyncQueuePolicy.MAX_JOB_RETRIES)
        writeRoot(root)
        return statusFromRoot(root, null)
    }

    /** Queues this scope's entries awaiting the network or auth again, due at once. */
    @Synchronized
    fun retry(scope: JSONObject): JSONObject {
        val queueScope = normalized(scope)
        val root = readRoot(true)
        val now = clock()
        for (entry in root.getJSONArray(KEY_ENTRIES).rows()) {
            if (!entry.inScope(queueScope) || entry.optString(KEY_STATE) !in setOf(AWAITING_NETWORK, AWAITING_AUTH)) continue
            entry.put(KEY_STATE, QUEUED)
                .put(KEY_LAST_ERROR_CODE, JSONObject.NULL)
                .put(KEY_NEXT_ATTEMPT_AT, JSONObject.NULL)
                .put(KEY_UPDATED_AT, now)
        }
        root.put(KEY_JOB_ATTEMPT_COUNT, 0)
        writeRoot(root)
        return statusFromRoot(root, queueScope)
    }

    @Synchronized
    fun noteJobAttempt(): JSONObject {
        val root = readRoot(true)
        root.put(KEY_JOB_ATTEMPT_COUNT, root.optInt(KEY_JOB_ATTEMPT_COUNT, 0) + 1)
        writeRoot(root)
        return statusFromRoot(root, null)
    }

    @Synchronized
    fun status(scope: JSONObject): JSONObject = statusFromRoot(readRoot(true), normalized(scope))

    @Synchronized
    fun results(scope: JSONObject): JSONObject {
        val queueScope = normalized(scope)
        val matching = JSONArray()
        readRoot(true).getJSONArray(KEY_RESULTS).rows().filter { it.inScope(queueScope) }.forEach { matching.put(it) }
        return JSONObject()
            .put("results", JSONArray(PairedHubProtocol.canonicalJson(matching)))
            .put("count", matching.length())
            .put("scope", queueScope)
    }

    /**
     * Removes one result, named by {id, responseHash}. An unknown ID is reported, not refused, so
     * the page may repeat an acknowledgement. beforeRemoval sees the document while the result is
     * still in it; if it throws, nothing is removed.
     */
    @Synchronized
    fun acknowledge(scope: JSONObject, ack: JSONObject, beforeRemoval: (JSONObject) -> Unit): JSONObject {
        val queueScope = normalized(scope)
        val id = ack.opt(KEY_ID)
        val responseHash = ack.opt(KEY_RESPONSE_HASH)
        if (ack.keys().asSequence().toSet() != setOf(KEY_ID, KEY_RESPONSE_HASH) ||
            id !is String || id.isBlank() || responseHash !is String || responseHash.isBlank()
        ) throw QueueStoreException(code("ACK_INVALID"))
        val root = readRoot(true)
        val results = root.getJSONArray(KEY_RESULTS)
        val index = (0 until results.length()).firstOrNull { results.getJSONObject(it).optString(KEY_ID) == id }
        if (index != null) {
            val result = results.getJSONObject(index)
            if (!result.inScope(queueScope)) throw QueueStoreException(code("SCOPE_MISMATCH"))
            if (result.optString(KEY_RESPONSE_HASH) != responseHash) throw QueueStoreException(code("ACK_INVALID"))
            beforeRemoval(root)
            results.remove(index)
            writeRoot(root)
        }
        return JSONObject()
            .put("acknowledged", index != null)
            .put("id", id)
            .put("remainingResultCount", results.rows().count { it.inScope(queueScope) })
    }

    // The transferring entry of the scope (begin allows at most one) whose action and request are
    // the item's.
    private fun transferring(entries: JSONArray, scope: JSONObject, item: Item): Int? {
        val fingerprint = fingerprint(item.action, item.request)
        return (0 until entries.length()).firstOrNull { index ->
            val entry = entries.getJSONObject(index)
            entry.inScope(scope) && entry.optString(KEY_STATE) == TRANSFERRING &&
                entry.optString(KEY_FINGERPRINT) == fingerprint
        }
    }

    private fun statusFromRoot(root: JSONObject, scope: JSONObject?): JSONObject {
        val counts = JSONObject()
        listOf(QUEUED, TRANSFERRING, AWAITING_NETWORK, AWAITING_AUTH, REVIEW).forEach { counts.put(it, 0) }
        val items = JSONArray()
        var retryable = 0
        for (entry in root.getJSONArray(KEY_ENTRIES).rows()) {
            if (scope != null && !entry.inScope(scope)) continue
            val state = entry.getString(KEY_STATE)
            counts.put(state, counts.optInt(state, 0) + 1)
            // Transferring counts because an interrupted transfer is queued again on recovery.
            if (state in setOf(QUEUED, TRANSFERRING, AWAITING_NETWORK)) retryable++
            items.put(
                JSONObject()
                    .put(KEY_ID, entry.getString(KEY_ID))
                    .put(KEY_ACTION, entry.getString(KEY_ACTION))
                    .put(KEY_STATE, state)
                    .put(KEY_ATTEMPT_COUNT, entry.optInt(KEY_ATTEMPT_COUNT, 0))
                    .put(KEY_LAST_ERROR_CODE, entry.opt(KEY_LAST_ERROR_CODE) ?: JSONObject.NULL)
                    .put(KEY_NEXT_ATTEMPT_AT, entry.opt(KEY_NEXT_ATTEMPT_AT) ?: JSONObject.NULL)
            )
        }
        val jobAttemptCount = root.optInt(KEY_JOB_ATTEMPT_COUNT, 0)
        return JSONObject()
            .put("counts", counts)
            .put("pendingCount", items.length())
            .put("resultCount", root.getJSONArray(KEY_RESULTS).rows().count { scope == null || it.inScope(scope) })
            .put("items", items)
            .put("retryScheduled", PairedSyncQueuePolicy.shouldScheduleJob(jobAttemptCount, retryable))
            .put("jobAttemptCount", jobAttemptCount)
            .put("scope", scope ?: JSONObject.NULL)
    }

    // Entries left in transfer by an earlier process are queued again with PROCESS_INTERRUPTED, on
    // the first read of this instance that asks for it. complete() and fail() never ask, so an
    // entry begun by this instance stays in transfer.
    private fun readRoot(recoverInterruptedTransfer: Boolean): JSONObject {
        val root = readBlob()?.let(::decode) ?: emptyRoot()
        if (recoverInterruptedTransfer && !recoveredInterruptedTransfers) {
            var changed = false
            for (entry in root.getJSONArray(KEY_ENTRIES).rows()) {
                if (entry.optString(KEY_STATE) != TRANSFERRING) continue
                entry.put(KEY_STATE, QUEUED)
                    .put(KEY_LAST_ERROR_CODE, "PROCESS_INTERRUPTED")
                    .put(KEY_NEXT_ATTEMPT_AT, JSONObject.NULL)
                changed = true
            }
            if (changed) writeRoot(root)
            recoveredInterruptedTransfers = true
        }
        return root
    }

    private fun readBlob(): ByteArray? = try {
        blobIo.read()
    } catch (error: Exception) {
        throw QueueStoreException(code("STORAGE_FAILED"), error)
    }

    private fun decode(encrypted: ByteArray): JSONObject {
        val root = try {
            JSONObject(String(decrypt(encrypted), Charsets.UTF_8))
        } catch (error: JSONException) {
            throw QueueStoreException(code("STORAGE_INVALID"), error)
        }
        // Only document version 1, with both arrays, is accepted.
        if (root.optInt("version", -1) != DOCUMENT_VERSION ||
            root.optJSONArray(KEY_ENTRIES) == null ||
            root.optJSONArray(KEY_RESULTS) == null
        ) throw QueueStoreException(code("STORAGE_INVALID"))
        return root
    }

    private fun writeRoot(root: JSONObject, allowedDocumentBytes: Int = maxDocumentBytes) {
        val plaintext = PairedHubProtocol.canonicalJson(root).toByteArray(Charsets.UTF_8)
        // The stored document stays unchanged when the new one would not fit.
        if (plaintext.size + TAG_BYTES > allowedDocumentBytes) throw QueueStoreException(code("CAPACITY_REACHED"))
        val encrypted = encrypt(plaintext)
        try {
            blobIo.write(encrypted)
        } catch (error: Exception) {
            // The shared file writer reports the sync queue's code; this queue reports its own.
            throw QueueStoreException(code("STORAGE_FAILED"), error)
        }
    }

    // Blob layout as in PairedSyncQueueStore: magic, IV, ciphertext length, ciphertext with tag.
    private fun encrypt(plaintext: ByteArray): ByteArray = try {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, keyProvider())
        // The keystore key requires randomized encryption, so the cipher chooses the IV.
        val iv = cipher.iv
        if (iv == null || iv.size != IV_BYTES) throw QueueStoreException(code("STORAGE_FAILED"))
        cipher.updateAAD(aad)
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
        throw QueueStoreException(code("STORAGE_FAILED"), error)
    }

    private fun decrypt(encrypted: ByteArray): ByteArray = try {
        DataInputStream(ByteArrayInputStream(encrypted)).use { input ->
            if (input.readInt() != FILE_MAGIC) throw QueueStoreException(code("STORAGE_AUTH_FAILED"))
            val iv = ByteArray(IV_BYTES).also(input::readFully)
            val ciphertextSize = input.readInt()
            // A truncated blob, or one with trailing bytes, is refused before decryption.
            if (ciphertextSize !in TAG_BYTES..maxDocumentBytes || input.available() != ciphertextSize) {
                throw QueueStoreException(code("STORAGE_AUTH_FAILED"))
            }
            val ciphertext = ByteArray(ciphertextSize).also(input::readFully)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // A blob written with another key or AAD label fails the GCM check here.
            cipher.init(Cipher.DECRYPT_MODE, keyProvider(), GCMParameterSpec(TAG_BITS, iv))
            cipher.updateAAD(aad)
            cipher.doFinal(ciphertext)
        }
    } catch (error: QueueStoreException) {
        throw error
    } catch (error: Exception) {
        throw QueueStoreException(code("STORAGE_AUTH_FAILED"), error)
    }

    private fun code(suffix: String) = "${codePrefix}_$suffix"

    private fun normalized(scope: JSONObject): JSONObject = try {
        scope(scope)
    } catch (error: JSONException) {
        throw QueueStoreException(code("SCOPE_MISMATCH"), error)
    }

    private fun JSONObject.inScope(scope: JSONObject): Boolean {
        val own = optJSONObject(KEY_SCOPE) ?: return false
        return SCOPE_KEYS.all { own.optString(it) == scope.optString(it) }
    }

    companion object {
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val IV_BYTES = 12
        private const val TAG_BYTES = 16
        private const val TAG_BITS = 128
        private const val FILE_MAGIC = 0x42435331
        private const val DOCUMENT_VERSION = 1
        private val SCOPE_KEYS = listOf("realmId", "deviceId", "storeId")
        private val QUEUED = PairedSyncQueuePolicy.State.QUEUED.wireName
        private val TRANSFERRING = PairedSyncQueuePolicy.State.TRANSFERRING.wireName
        private val AWAITING_NETWORK = PairedSyncQueuePolicy.State.AWAITING_NETWORK.wireName
        private val AWAITING_AUTH = PairedSyncQueuePolicy.State.AWAITING_AUTH.wireName
        private val REVIEW = PairedSyncQueuePolicy.State.REVIEW_REQUIRED.wireName

        /** Session and binding codes that both queues wait out until retry(). */
        private val SESSION_CODES = setOf(
            "BENEFIT_SESSION_CHANGED", "BENEFIT_AUTHORIZATION_REQUIRED", "BENEFIT_CURRENT_SESSION_REQUIRED",
            "INVALID_AUTH_GRANT", "INVALID_SESSION", "SESSION_EXPIRED", "DEVICE_SESSION_MISMATCH",
        )

        /** A file in the app's no-backup files dir, keyed by an AndroidKeyStore key under keyAlias. */
        fun inFilesDir(
            context: Context,
            directory: String,
            keyAlias: String,
            aad: String,
            codePrefix: String,
            disposition: (String) -> String,
            maxDocumentBytes: Int,
            responseReserveBytes: Int,
        ) = SideSyncQueue(
            codePrefix = codePrefix,
            blobIo = PairedSyncQueueStore.AndroidAtomicBlobIo(File(context.noBackupFilesDir, "$directory/queue.enc")),
            keyProvider = { androidKeyStoreAesKey(keyAlias) },
            aad = aad.toByteArray(Charsets.UTF_8),
            disposition = disposition,
            maxDocumentBytes = maxDocumentBytes,
            responseReserveBytes = responseReserveBytes,
        )

        /** {realmId, deviceId, storeId} of a binding or scope. */
        fun scope(binding: JSONObject): JSONObject = JSONObject()
            .put("realmId", binding.getString("realmId"))
            .put("deviceId", binding.getString("deviceId"))
            .put("storeId", binding.getString("storeId"))

        /**
         * "auth", "review" or "network". Beyond the store's own sets: the session codes and the
         * queue's ATTEMPT_CHANGED (the entry was paused in transfer) wait for auth, the queue's
         * other codes need review, and the rest follow PairedSyncQueuePolicy.failureDisposition.
         */
        fun disposition(code: String, codePrefix: String, auth: Set<String>, review: Set<String>): String {
            val normalized = code.trim().uppercase(Locale.ROOT)
            return when {
                normalized in auth || normalized in SESSION_CODES || normalized == "${codePrefix}_ATTEMPT_CHANGED" -> "auth"
                normalized in review || normalized.startsWith("${codePrefix}_") -> "review"
                else -> when (PairedSyncQueuePolicy.failureDisposition(normalized)) {
                    PairedSyncQueuePolicy.FailureDisposition.WAIT_FOR_AUTH -> "auth"
                    PairedSyncQueuePolicy.FailureDisposition.REQUIRE_REVIEW -> "review"
                    PairedSyncQueuePolicy.FailureDisposition.RETRY_NETWORK -> "network"
                }
            }
        }

        private fun fingerprint(action: String, request: JSONObject): String =
            PairedHubProtocol.bodySha256(JSONObject().put(KEY_ACTION, action).put(KEY_REQUEST, request))

        private fun emptyRoot() = JSONObject()
            .put("version", DOCUMENT_VERSION)
            .put(KEY_JOB_ATTEMPT_COUNT, 0)
            .put(KEY_ENTRIES, JSONArray())
            .put(KEY_RESULTS, JSONArray())

        private fun JSONArray.rows(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

        private const val KEY_ID = "id"
        private const val KEY_SCOPE = "scope"
        private const val KEY_ACTION = "action"
        private const val KEY_REQUEST = "request"
        private const val KEY_RESPONSE = "response"
        private const val KEY_RESPONSE_HASH = "responseHash"
        private const val KEY_FINGERPRINT = "fingerprint"
        private const val KEY_STATE = "state"
        private const val KEY_ATTEMPT_COUNT = "attemptCount"
        private const val KEY_LAST_ERROR_CODE = "lastErrorCode"
        private const val KEY_NEXT_ATTEMPT_AT = "nextAttemptAt"
        private const val KEY_CREATED_AT = "createdAt"
        private const val KEY_UPDATED_AT = "updatedAt"
        private const val KEY_ENTRIES = "entries"
        private const val KEY_RESULTS = "results"
        private const val KEY_JOB_ATTEMPT_COUNT = "jobAttemptCount"
    }
}
