// Part of the store hub stand-in (see StoreHub.kt): the signed endpoints that do the real work,
// namely sync push/pull, benefits, appointments, live charts and store close requests. All state
// is kept in memory and every answer is computed from what was sent and stored. Synthetic data only.
package kr.co.branonia.charting.demo.hub

import java.time.Instant
import java.time.LocalDate
import kr.co.branonia.charting.demo.PairedHubProtocol
import org.json.JSONArray
import org.json.JSONObject

class StoreHubExchanges(private val hub: StoreHub) {
    private val lock = Any()

    // ---- state ----

    /** Sync operations per realm; the operation at index i has serverSeq i + 1. */
    private val syncLog = HashMap<String, MutableList<JSONObject>>()

    /** Benefit state per store and customer. One sequence numbers sources, adoptions and ledger entries. */
    private class BenefitCustomer {
        var seq = 0L
        val sources = ArrayList<JSONObject>()
        val adoptions = ArrayList<JSONObject>()
        val ledger = ArrayList<JSONObject>()
        val conflicts = LinkedHashMap<String, JSONObject>()
    }
    private val benefits = HashMap<String, BenefitCustomer>()

    /**
     * An append-only log of record revisions and of decisions for one store; both share one
     * sequence, so a cursor is a sequence number and pages over it are stable.
     */
    private class RecordLog {
        var seq = 0L
        val latest = HashMap<String, JSONObject>()
        val revisions = ArrayList<JSONObject>()
        val decisions = ArrayList<JSONObject>()
    }
    private val appointments = HashMap<String, RecordLog>()
    private val closeRequests = HashMap<String, RecordLog>()
    /** Filler characters each benefit answer carries: a hub whose answers run over the app's cap. */
    @Volatile var benefitAnswerPadding = 0

    private class ChartSession(val customerId: String, var sequence: Long, var requestHash: String, var chart: JSONObject)
    private val chartSessions = HashMap<String, ChartSession>()

    fun register() {
        hub.handle("/sync/v1/push") { device, body -> syncPush(device, body) }
        hub.handle("/sync/v1/pull") { device, body -> syncPull(device, body) }
        BENEFIT_ACTIONS.forEach { action ->
            hub.handle("/benefit/v1/$action") { device, body -> benefit(action, device, body) }
        }
        hub.handle("/appointments/v1/exchange") { device, body -> appointmentExchange(device, body) }
        hub.handle("/charts/v1/live") { device, body -> chartLive(device, body) }
        hub.handle("/store-close-requests/v1/exchange") { device, body -> closeRequestExchange(device, body) }
    }

    // ---- sync ----

    private fun syncPush(device: Device, body: JSONObject): JSONObject {
        authorize(device, body, synthetic = false)
        val operations = body.optJSONArray("operations") ?: invalid()
        if (operations.length() > 100) invalid()
        val ids = HashSet<String>()
        val batch = (0 until operations.length()).map { operations.optJSONObject(it) ?: invalid() }
        // One acknowledgement per operation, so an operation id may appear only once in a batch.
        batch.forEach { if (it.optString("operationId").isBlank() || !ids.add(it.optString("operationId"))) invalid() }
        return synchronized(lock) {
            val log = syncLog.getOrPut(hub.realmId) { ArrayList() }
            val acknowledgements = JSONArray()
            batch.forEach { acknowledgements.put(syncApply(device, it, log)) }
            hub.customerRequests.erase(log)
            JSONObject()
                .put("ok", true)
                .put("contractVersion", 1)
                .put("realmId", hub.realmId)
                .put("acknowledgements", acknowledgements)
                .put("highWatermarkServerSeq", log.size.toLong())
                .also { hub.customerRequests.answerPush(batch, acknowledgements, it) }
        }
    }

    /** The payload of the last write of [recordId] in [storeName] the hub received, or null. */
    fun latestPayload(storeName: String, recordId: String): JSONObject? = synchronized(lock) {
        syncLog[hub.realmId].orEmpty().lastOrNull { it.optString("storeName") == storeName && it.optString("recordId") == recordId }
            ?.optJSONObject("payload")?.let(::copy)
    }

    private fun syncApply(device: Device, operation: JSONObject, log: MutableList<JSONObject>): JSONObject {
        val operationId = operation.getString("operationId")
        val ack = JSONObject().put("operationId", operationId)
        val hash = syncPayloadHash(operation)
        val refusal = when {
            hash == null -> "INVALID_OPERATION"
            hash != operation.optString("payloadHash") -> "INVALID_PAYLOAD_HASH"
            operation.optString("realmId") != hub.realmId -> "REALM_MISMATCH"
            operation.optString("deviceId") != device.id -> "DEVICE_SESSION_MISMATCH"
            operation.optString("storeName") !in SYNC_STORES -> "STORE_NOT_ALLOWED"
            operation.optJSONObject("payload")?.opt("synthetic") != true -> "SYNTHETIC_PAYLOAD_REQUIRED"
            else -> null
        }
        if (refusal != null) return ack.put("status", "rejected").put("errorCode", refusal)
        ack.put("payloadHash", hash)
        val known = log.firstOrNull { it.optString("operationId") == operationId }
        if (known != null) {
            ack.put("serverSeq", known.getLong("serverSeq"))
            return if (known.optString("payloadHash") == hash) ack.put("status", "duplicate")
            else ack.put("status", "conflict").put("errorCode", "OPERATION_ID_REUSED")
        }
        val serverSeq = log.size + 1L
        log.add(copy(operation).put("serverSeq", serverSeq).put("receivedAt", Instant.now().toString()))
        return ack.put("status", "applied").put("serverSeq", serverSeq)
    }

    /** The payload hash the app computes for a queued operation, or null when a part is missing. */
    private fun syncPayloadHash(operation: JSONObject): String? {
        val payload = operation.optJSONObject("payload") ?: return null
        val storeName = operation.opt("storeName") as? String ?: return null
        val recordId = operation.opt("recordId") as? String ?: return null
        val kind = operation.opt("operation") as? String ?: return null
        val tombstone = operation.opt("tombstone") as? Boolean ?: return null
        return PairedHubProtocol.bodySha256(
            JSONObject()
                .put("storeName", storeName)
                .put("recordId", recordId)
                .put("operation", kind)
                .put("tombstone", tombstone)
                .put("payload", payload)
        )
    }

    private fun syncPull(device: Device, body: JSONObject): JSONObject {
        authorize(device, body, synthetic = false)
        val after = whole(body.opt("afterServerSeq")) ?: invalid()
        val limit = whole(body.opt("limit"))?.takeIf { it in 1L..500L } ?: invalid()
        return synchronized(lock) {
            val log = syncLog[hub.realmId].orEmpty().also(hub.customerRequests::erase)
            val high = log.size.toLong()
            val page = if (after >= high) emptyList() else log.subList(after.toInt(), minOf(high, after + limit).toInt())
            val next = page.lastOrNull()?.getLong("serverSeq") ?: after
            JSONObject()
                .put("ok", true)
                .put("contractVersion", 1)
                .put("realmId", hub.realmId)
                .put("operations", JSONArray(page.map(::copy)))
                .put("nextAfterServerSeq", next)
                .put("highWatermarkServerSeq", high)
                .put("hasMore", next < high)
                .also { if (hub.customerRequests.active()) hub.customerRequests.extension(it) }
        }
    }

    // ---- benefits ----

    private fun benefit(action: String, device: Device, body: JSONObject): JSONObject {
        authorize(device, body, synthetic = true)
        val request = body.optJSONObject("request") ?: invalid()
        val keys = when (action) {
            "snapshot" -> setOf("customerId", "source")
            "adopt" -> setOf("customerId", "review")
            "push" -> setOf("customerId", "transaction")
            "resolve" -> setOf("customerId", "transaction", "resolution")
            else -> setOf("customerId", "after", "limit")
        }
        if (!exact(request, keys)) invalid()
        val customerId = (request.opt("customerId") as? String)?.takeIf { it.isNotBlank() && it.trim() == it } ?: invalid()
        val data = synchronized(lock) {
            val customer = benefits.getOrPut(hub.storeId + "\n" + customerId) { BenefitCustomer() }
            when (action) {
                "snapshot" -> benefitSnapshot(customer, request.optJSONObject("source") ?: invalid())
                "sources" -> page(customer.sources, request, customer.seq, "sources")
                "adopt" -> benefitAdopt(customer, request.optJSONObject("review") ?: invalid(), device)
                "push" -> benefitPush(customer, request.optJSONObject("transaction") ?: invalid(), device)
                "pull" -> page(customer.ledger, request, customer.seq, "entries").put("balance", balance(customer))
                else -> benefitResolve(
                    customer,
                    request.optJSONObject("transaction") ?: invalid(),
                    request.optJSONObject("resolution") ?: invalid(),
                    device
                )
            }.put("customerId", customerId).put("serverSeq", customer.seq)
        }
        return JSONObject()
            .put("ok", true)
            .put("contractVersion", 1)
            .put("realmId", hub.realmId)
            .put("storeId", hub.storeId)
            .put("customerId", customerId)
            .put("syntheticDataOnly", true)
            .put("realCustomerDataAllowed", false)
            .put("data", data)
            .apply { if (benefitAnswerPadding > 0) put("padding", "x".repeat(benefitAnswerPadding)) }
    }

    /** Records the device's source (once per distinct content) and answers the customer's state. */
    private fun benefitSnapshot(customer: BenefitCustomer, source: JSONObject): JSONObject {
        val hash = PairedHubProtocol.bodySha256(source)
        var entry = customer.sources.firstOrNull { it.getString("sourceHash") == hash }
        val duplicate = entry != null
        if (entry == null) {
            entry = JSONObject().put("seq", ++customer.seq).put("sourceHash", hash).put("source", copy(source))
            customer.sources.add(entry)
        }
        return JSONObject()
            .put("source", JSONObject().put("seq", entry.getLong("seq")).put("sourceHash", hash).put("duplicate", duplicate))
            .put("balance", balance(customer))
            .put("entryCount", customer.ledger.size)
            .put("sourceCount", customer.sources.size)
            .put("adoptionCount", customer.adoptions.size)
            .put("conflicts", JSONArray(customer.conflicts.values.map(::copy)))
    }

    private fun benefitAdopt(customer: BenefitCustomer, review: JSONObject, device: Device): JSONObject {
        val hash = PairedHubProtocol.bodySha256(review)
        var adoption = customer.adoptions.firstOrNull { it.getString("reviewHash") == hash }
        val duplicate = adoption != null
        if (adoption == null) {
            adoption = JSONObject()
                .put("seq", ++customer.seq)
                .put("reviewHash", hash)
                .put("review", copy(review))
                .put("deviceId", device.id)
                .put("adoptedAt", Instant.now().toString())
            customer.adoptions.add(adoption)
        }
        return JSONObject().put("status", if (duplicate) "duplicate" else "adopted").put("adoption", copy(adoption))
    }

    /** Adds a transaction to the ledger: a repeat is a duplicate, a changed repeat a conflict kept for resolve. */
    private fun benefitPush(customer: BenefitCustomer, transaction: JSONObject, device: Device): JSONObject {
        val transactionId = transactionId(transaction)
        val hash = PairedHubProtocol.bodySha256(transaction)
        val known = customer.ledger.firstOrNull { it.getString("transactionId") == transactionId }
        val result = JSONObject().put("transactionId", transactionId)
        when {
            known != null && known.getString("transactionHash") == hash ->
                result.put("status", "duplicate").put("entry", copy(known))
            known != null -> {
                val conflict = JSONObject()
                    .put("transactionId", transactionId)
                    .put("transaction", copy(transaction))
                    .put("serverEntry", copy(known))
                    .put("deviceId", device.id)
                customer.conflicts[transactionId] = conflict
                result.put("status", "conflict").put("errorCode", "TRANSACTION_CONFLICT").put("conflict", copy(conflict))
            }
            else -> {
                val entry = ledgerEntry(customer, transactionId, transaction, device, "applied")
                customer.ledger.add(entry)
                result.put("status", "applied").put("entry", copy(entry))
            }
        }
        return result.put("balance", balance(customer))
    }

    /** The sent transaction becomes the ledger's version; it replaces any earlier entry and clears the conflict. */
    private fun benefitResolve(
        customer: BenefitCustomer,
        transaction: JSONObject,
        resolution: JSONObject,
        device: Device
    ): JSONObject {
        val transactionId = transactionId(transaction)
        val previous = customer.ledger.firstOrNull { it.getString("transactionId") == transactionId }
        val hadConflict = customer.conflicts.remove(transactionId) != null
        val entry = ledgerEntry(customer, transactionId, transaction, device, "resolved")
            .put("resolution", copy(resolution))
        if (previous != null) {
            customer.ledger.remove(previous)
            entry.put("supersedesSeq", previous.getLong("seq"))
        }
        customer.ledger.add(entry)
        return JSONObject()
            .put("status", "resolved")
            .put("transactionId", transactionId)
            .put("hadConflict", hadConflict)
            .put("entry", copy(entry))
            .put("balance", balance(customer))
    }

    private fun ledgerEntry(
        customer: BenefitCustomer,
        transactionId: String,
        transaction: JSONObject,
        device: Device,
        status: String
    ): JSONObject = JSONObject()
        .put("seq", ++customer.seq)
        .put("transactionId", transactionId)
        .put("transactionHash", PairedHubProtocol.bodySha256(transaction))
        .put("transaction", copy(transaction))
        .put("status", status)
        .put("deviceId", device.id)
        .put("recordedAt", Instant.now().toString())

    /** The transaction's own id (`id` or `transactionId`), else the hash of its content. */
    private fun transactionId(transaction: JSONObject): String =
        listOf("id", "transactionId").map { transaction.opt(it) }.firstOrNull { it is String && it.isNotBlank() } as String?
            ?: PairedHubProtocol.bodySha256(transaction)

    /** The sum of the ledger's numeric `amount` fields. */
    private fun balance(customer: BenefitCustomer): Number {
        val sum = customer.ledger.sumOf { (it.getJSONObject("transaction").opt("amount") as? Number)?.toDouble() ?: 0.0 }
        return if (sum == Math.floor(sum) && Math.abs(sum) < 9.0e15) sum.toLong() else sum
    }

    /** Items with seq after `after`, at most `limit` of them. */
    private fun page(items: List<JSONObject>, request: JSONObject, high: Long, name: String): JSONObject {
        val after = whole(request.opt("after")) ?: invalid()
        val limit = whole(request.opt("limit"))?.takeIf { it in 1L..50L } ?: invalid()
        val newer = items.filter { it.getLong("seq") > after }.sortedBy { it.getLong("seq") }
        val taken = newer.take(limit.toInt())
        return JSONObject()
            .put(name, JSONArray(taken.map(::copy)))
            .put("after", after)
            .put("nextAfter", taken.lastOrNull()?.getLong("seq") ?: after)
            .put("hasMore", newer.size > taken.size)
            .put("highWatermark", high)
    }

    // ---- appointments and store close requests ----

    private fun appointmentExchange(device: Device, body: JSONObject): JSONObject {
        authorize(device, body, synthetic = true)
        val request = body.optJSONObject("request") ?: invalid()
        val allowed = setOf("storeId", "cursor", "operations") +
            (if (request.has("page")) setOf("page") else emptySet()) +
            (if (request.has("widget")) setOf("widget") else emptySet())
        if (!exact(request, allowed) || request.opt("storeId") != hub.storeId) invalid()
        val cursor = whole(request.opt("cursor")) ?: invalid()
        val operations = request.optJSONArray("operations") ?: invalid()
        if (operations.length() > 100) invalid()
        if (request.has("widget") && (request.opt("widget") != true || operations.length() > 0 || request.has("page"))) invalid()
        val page = request.opt("page")?.let { it as? JSONObject ?: invalid() }
        if (page != null && operations.length() > 0) invalid()
        return synchronized(lock) {
            val log = appointments.getOrPut(hub.storeId) { RecordLog() }
            for (index in 0 until operations.length()) {
                val operation = operations.optJSONObject(index) ?: invalid()
                val refusal = if (
                    operation.opt("schema") == "BC-APPOINTMENT-1" &&
                    isId(operation.opt("id")) &&
                    operation.opt("storeId") == hub.storeId &&
                    operation.opt("deviceId") == device.id &&
                    operation.opt("kind") in APPOINTMENT_KINDS &&
                    operation.optJSONObject("author") != null &&
                    operation.optJSONObject("original") != null
                ) null else "INVALID_APPOINTMENT_OPERATION"
                apply(log, operation, device, refusal, changeIsConflict = false)
            }
            exchangeAnswer(log.window(cursor, page, device))
        }
    }

    private fun closeRequestExchange(device: Device, body: JSONObject): JSONObject {
        authorize(device, body, synthetic = true)
        val request = body.optJSONObject("request") ?: invalid()
        if (!exact(request, setOf("storeId", "cursor", "operations")) || request.opt("storeId") != hub.storeId) invalid()
        val cursor = whole(request.opt("cursor")) ?: invalid()
        val operations = request.optJSONArray("operations") ?: invalid()
        if (operations.length() > 25) invalid()
        return synchronized(lock) {
            val log = closeRequests.getOrPut(hub.storeId) { RecordLog() }
            for (index in 0 until operations.length()) {
                val operation = operations.optJSONObject(index) ?: invalid()
                val refusal = if (validCloseRequest(operation, device)) null else "INVALID_CLOSE_REQUEST"
                apply(log, operation, device, refusal, changeIsConflict = true)
            }
            exchangeAnswer(log.window(cursor, null, device))
        }
    }

    private fun validCloseRequest(operation: JSONObject, device: Device): Boolean {
        val author = operation.optJSONObject("author") ?: return false
        val note = operation.opt("note") as? String ?: return false
        return exact(operation, CLOSE_REQUEST_KEYS) &&
            operation.opt("schema") == "BC-CLOSE-REQUEST-1" &&
            operation.opt("kind") == "request" &&
            isId(operation.opt("id")) &&
            operation.opt("realmId") == hub.realmId &&
            operation.opt("storeId") == hub.storeId &&
            operation.opt("deviceId") == device.id &&
            runCatching { LocalDate.parse(operation.getString("businessDate")).toString() == operation.getString("businessDate") }.getOrDefault(false) &&
            runCatching { Instant.parse(operation.getString("authoredAt")) }.isSuccess &&
            exact(author, setOf("id", "role", "authorizationId")) &&
            isId(author.opt("id")) && isId(author.opt("authorizationId")) &&
            author.opt("role") in setOf("therapist", "director", "hq") &&
            note.length <= 500 && note.trim() == note
    }

    /**
     * Decides one operation: a refusal is rejected; the same content again is a duplicate; changed
     * content is a new revision, or a conflict when records may not change.
     */
    private fun apply(log: RecordLog, operation: JSONObject, device: Device, refusal: String?, changeIsConflict: Boolean) {
        val id = operation.opt("id") as? String ?: ""
        val decision = JSONObject().put("id", id).put("deviceId", device.id)
        val hash = PairedHubProtocol.bodySha256(operation)
        val known = log.latest[id]
        val seq = ++log.seq
        decision.put("seq", seq)
        when {
            refusal != null -> decision.put("status", "rejected").put("errorCode", refusal)
            known != null && known.getString("hash") == hash ->
                decision.put("status", "duplicate").put("revision", known.getLong("revision"))
            known != null && changeIsConflict ->
                decision.put("status", "conflict").put("errorCode", "ID_REUSED").put("revision", known.getLong("revision"))
            else -> {
                val revision = (known?.getLong("revision") ?: 0L) + 1
                val record = JSONObject()
                    .put("id", id)
                    .put("kind", operation.opt("kind"))
                    .put("seq", seq)
                    .put("revision", revision)
                    .put("hash", hash)
                    .put("deviceId", device.id)
                    .put("acceptedAt", Instant.now().toString())
                    .put("operation", copy(operation))
                log.latest[id] = record
                log.revisions.add(record)
                decision.put("status", "accepted").put("revision", revision)
            }
        }
        log.decisions.add(decision)
    }

    /**
     * Record revisions and this device's decisions after [cursor], up to the page's high watermark.
     * When a page is full, the answer keeps the cursor and names the next page; the last page
     * moves the cursor to the high watermark.
     */
    private fun RecordLog.window(cursor: Long, page: JSONObject?, device: Device): JSONObject {
        var high = seq
        var recordOffset = 0L
        var decisionOffset = 0L
        if (page != null) {
            if (!exact(page, setOf("id", "recordOffset", "decisionOffset"))) invalid()
            val parts = (page.opt("id") as? String)?.split('.') ?: invalid()
            if (parts.size != 3 || parts[0] != "page" || parts[1] != cursor.toString()) invalid()
            high = parts[2].toLongOrNull()?.takeIf { it in cursor..seq } ?: invalid()
            recordOffset = whole(page.opt("recordOffset")) ?: invalid()
            decisionOffset = whole(page.opt("decisionOffset")) ?: invalid()
        }
        val records = revisions.filter { it.getLong("seq") in (cursor + 1)..high }
        val ownDecisions = decisions.filter { it.getLong("seq") in (cursor + 1)..high && it.getString("deviceId") == device.id }
        val recordPage = records.drop(recordOffset.coerceAtMost(records.size.toLong()).toInt()).take(PAGE_SIZE)
        val decisionPage = ownDecisions.drop(decisionOffset.coerceAtMost(ownDecisions.size.toLong()).toInt()).take(PAGE_SIZE)
        val nextRecordOffset = recordOffset + recordPage.size
        val nextDecisionOffset = decisionOffset + decisionPage.size
        val more = nextRecordOffset < records.size || nextDecisionOffset < ownDecisions.size
        val data = JSONObject()
            .put("storeId", hub.storeId)
            .put("cursor", if (more) cursor else high)
            .put("records", JSONArray(recordPage.map { copy(it).apply { remove("hash") } }))
            .put("decisions", JSONArray(decisionPage.map(::copy)))
            .put("highWatermark", high)
        if (more) {
            data.put(
                "nextPage",
                JSONObject().put("id", "page.$cursor.$high").put("recordOffset", nextRecordOffset).put("decisionOffset", nextDecisionOffset)
            )
        }
        return data
    }

    private fun exchangeAnswer(data: JSONObject): JSONObject = JSONObject()
        .put("ok", true)
        .put("contractVersion", 1)
        .put("realmId", hub.realmId)
        .put("storeId", hub.storeId)
        .put("syntheticDataOnly", true)
        .put("realCustomerDataAllowed", false)
        .put("data", data)

    // ---- live charts ----

    /** Accepts a chart update when its sequence is past the session's last one; the same update again is echoed. */
    private fun chartLive(device: Device, body: JSONObject): JSONObject {
        authorize(device, body, synthetic = true)
        val request = body.optJSONObject("request") ?: invalid()
        val customerId = (request.opt("customerId") as? String)?.takeIf { it.isNotBlank() } ?: invalid()
        val sessionId = (request.opt("sessionId") as? String)?.takeIf { it.isNotBlank() } ?: invalid()
        val sequence = whole(request.opt("sequence")) ?: invalid()
        val hash = PairedHubProtocol.bodySha256(request)
        val duplicate = synchronized(lock) {
            val key = hub.storeId + "\n" + sessionId
            val session = chartSessions[key]
            when {
                session == null -> {
                    chartSessions[key] = ChartSession(customerId, sequence, hash, copy(request))
                    false
                }
                session.customerId != customerId -> throw HubError(409, "CHART_SESSION_MISMATCH")
                sequence == session.sequence && hash == session.requestHash -> true
                sequence <= session.sequence -> throw HubError(409, "CHART_SEQUENCE_STALE")
                else -> {
                    session.sequence = sequence
                    session.requestHash = hash
                    session.chart = copy(request)
                    false
                }
            }
        }
        return JSONObject()
            .put("ok", true)
            .put("version", 1)
            .put("realmId", hub.realmId)
            .put("storeId", hub.storeId)
            .put("customerId", customerId)
            .put("sessionId", sessionId)
            .put("sequence", sequence)
            .put("duplicate", duplicate)
    }

    // ---- helpers ----

    /** Scope, grant and contract of a body that acts for a signed-in staff member. */
    private fun authorize(device: Device, body: JSONObject, synthetic: Boolean) {
        hub.checkScope(device, body)
        hub.requireGrant(device, body)
        if (whole(body.opt("contractVersion")) != 1L) invalid()
        if (synthetic && (body.opt("syntheticDataOnly") != true || body.opt("realCustomerDataAllowed") != false)) {
            throw HubError(400, "SYNTHETIC_DATA_REQUIRED")
        }
    }

    private fun invalid(): Nothing = throw HubError(400, "INVALID_REQUEST")

    /** A non-negative whole number within the JavaScript safe range, else null. */
    private fun whole(value: Any?): Long? {
        if (value !is Number) return null
        val double = value.toDouble()
        if (double.isNaN() || double < 0 || double > 9_007_199_254_740_991.0 || double != value.toLong().toDouble()) return null
        return value.toLong()
    }

    private fun isId(value: Any?) = value is String && ID.matches(value)

    private fun exact(value: JSONObject, keys: Set<String>) = value.keys().asSequence().toSet() == keys

    private fun copy(value: JSONObject) = JSONObject(PairedHubProtocol.canonicalJson(value))

    companion object {
        val BENEFIT_ACTIONS = listOf("snapshot", "sources", "adopt", "push", "pull", "resolve")
        private val SYNC_STORES = setOf("programs", "customerWorkspaces")
        private val APPOINTMENT_KINDS = setOf("appointment", "settings", "baseline", "review", "legacy")
        private val CLOSE_REQUEST_KEYS = setOf(
            "schema", "id", "kind", "realmId", "storeId", "businessDate", "deviceId", "author", "authoredAt", "note"
        )
        private val ID = Regex("^[a-zA-Z0-9_:.-]{1,160}$")
        private const val PAGE_SIZE = 200
    }
}
