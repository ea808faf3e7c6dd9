/*
 * Clears specific financial memo and reason fields from one customer's queued sync records once a
 * data-request cleanup has evidence, and reports or blocks any copy that still holds them. Each
 * guard in root's customerCleanupGuards names a customer, a request and targets given as store,
 * record, field, revision and value hash. applyConfirmed accepts a target only when guard
 * selections or benefit-queue receipts that pass every check match it. It then replaces matching
 * entries and archived acknowledgements with projections whose target fields are null and whose
 * header and content are pinned by hashes. project records each cleared target in the guard's
 * financialReplays, which rejectReintroduced uses to throw when the erased content comes back,
 * while inspect folds per-record Observation flags into a status summary and, like applyConfirmed,
 * absorbs JSONException.
 */
package kr.co.branonia.charting.demo

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object PairedCustomerFinancialQueueInspection {
    /**
     * Written into every projection's customerCleanup by project; isProjection treats a record as
     * already cleaned by this value alone, and validProjection checks it again together with the
     * hashes.
     */
    private const val SCHEMA = "customer-native-financial-queue-cleanup-v1"
    /**
     * Only these store and field pairs can be cleared or inspected. "exchange.reason" is not a
     * top-level key: fieldHash, project and inspectValue read it as the "reason" key inside the
     * record's "exchange" object.
     */
    private val fields = mapOf(
        "benefitLedgerEntries" to setOf("note", "reasonNote"),
        "bundlePurchases" to setOf("exchange.reason"),
        "salesLedgerEntries" to setOf("note", "reasonNote"),
        "salesProposals" to setOf("decisionReason"),
    )
    /**
     * Benefit-store targets draw evidence from financialSelections or benefit receipts,
     * sales-store targets from managedSalesSelections; project also labels evidenceSource by this
     * split.
     */
    private val benefitStores = setOf("benefitLedgerEntries", "bundlePurchases")
    private val salesStores = setOf("salesLedgerEntries", "salesProposals")
    /**
     * Fingerprint strings in this form are walked past; any other requestFingerprint or
     * operationFingerprint string is hashed in inspectValue and must match a selection's
     * requestFingerprintHash.
     */
    private val bodyFreeFingerprint = Regex("^sha256:[a-f0-9]{64}$")

    /**
     * A null array reads as empty, so optional lists need no checks; a non-object element makes
     * getJSONObject throw JSONException, which applyConfirmed and inspect catch for the whole run.
     */
    private fun JSONArray?.rows(): List<JSONObject> =
        if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

    /**
     * Every hash compared in this object comes from here, so a stored hash matches only a value
     * that serializes to the same canonical JSON text.
     */
    private fun hash(value: Any): String =
        PairedHubProtocol.canonicalJson(value).toByteArray(Charsets.UTF_8)
            .let { "sha256:${PairedHubProtocol.sha256Base64Url(it)}" }

    /**
     * A missing scope object never matches.
     */
    private fun JSONObject?.sameScope(scope: PairedSyncQueueStore.QueueScope): Boolean =
        this != null && optString("realmId") == scope.realmId &&
            optString("deviceId") == scope.deviceId && optString("storeId") == scope.storeId

    /**
     * A selection without storeName is treated as a benefit ledger entry, so it passes the
     * benefitStores filters.
     */
    private fun JSONObject.store(): String = optString("storeName", "benefitLedgerEntries")

    // Only non-negative whole numbers within the JSON safe-integer range count as a revision.
    private fun JSONObject.revision(): Long? {
        // An absent revision counts as 0, so a target and a record that both omit it compare
        // equal; a string such as "3" is not parsed and yields null.
        val raw = opt("revision") ?: 0
        val value = if (raw is Number) raw.toDouble() else return null
        // Example: 3.0 gives 3; 3.5 fails because 3.5 differs from 3.0 after the Long round trip;
        // -1 and anything above 2^53 - 1 give null. fieldHash and inspectValue reject a null
        // revision outright.
        if (!value.isFinite() || value < 0.0 || value > 9_007_199_254_740_991.0 ||
            value != raw.toLong().toDouble()
        ) return null
        return raw.toLong()
    }

    /**
     * Compares store, record, field and value hash. The receiver may carry the hash as targetHash,
     * as selections do, or as hash, as targets and evidence rows do; the argument's hash is read
     * only from hash.
     */
    private fun JSONObject.sameTarget(target: JSONObject): Boolean =
        store() == target.optString("storeName") &&
            optString("recordId") == target.optString("recordId") &&
            optString("field") == target.optString("field") &&
            optString("targetHash", optString("hash")) == target.optString("hash")

    /**
     * Deep copy made by re-parsing canonical JSON, so edits to the copy, such as removing payload,
     * do not reach the source object.
     */
    private fun JSONObject.copy(): JSONObject = JSONObject(PairedHubProtocol.canonicalJson(this))

    /**
     * Prefers inspectionTargets over targets and drops any target whose field is not listed for
     * its store in fields, so applyConfirmed only ever clears known fields.
     */
    private fun JSONObject.targets(): List<JSONObject> =
        (optJSONArray("inspectionTargets") ?: optJSONArray("targets")).rows().filter { target ->
            fields[target.optString("storeName")]?.contains(target.optString("field")) == true
        }

    /**
     * Recomputes a target's hash from this record, or null when the field is absent, the record's
     * revision is unusable, or it differs from the target's. Callers compare the result with the
     * target's hash to learn whether the record still holds the exact value the target describes
     * at that revision.
     */
    private fun JSONObject.fieldHash(target: JSONObject): String? {
        val isExchange = target.optString("field") == "exchange.reason"
        val root = if (isExchange) optJSONObject("exchange") else this
        val key = if (isExchange) "reason" else target.optString("field")
        if (root == null || !root.has(key) || revision() == null ||
            revision() != target.revision()
        ) return null
        // inspectValue builds the same six-key object with an empty relatedEvents, so both places
        // must change together for stored target hashes to keep matching.
        return hash(JSONObject()
            .put("storeName", target.getString("storeName"))
            .put("recordId", optString("id"))
            .put("field", target.getString("field"))
            .put("value", root.get(key))
            .put("revision", revision())
            .put("relatedEvents", JSONArray()))
    }

    /**
     * A schema-only test; callers that rely on the projection's content also call validProjection.
     */
    private fun JSONObject.isProjection(): Boolean =
        optJSONObject("customerCleanup")?.optString("schema") == SCHEMA

    /**
     * Checks that a projection written by project is intact: both hashes are recomputed from the
     * stored header and retained copy, so editing either afterwards fails. An archived
     * acknowledgement projection has no originalEnvelope, so the final fingerprint comparison
     * applies only to queue entries.
     */
    private fun JSONObject.validProjection(): Boolean {
        val cleanup = optJSONObject("customerCleanup") ?: return false
        val archivedHeader = optJSONObject("originalEnvelope") ?: optJSONObject("originalAcknowledgement") ?: return false
        val retained = optJSONObject("retainedProjection") ?: return false
        // replayAllowed must be the boolean false; a missing value or the string "false" fails.
        return cleanup.optString("schema") == SCHEMA && cleanup.opt("replayAllowed") == false &&
            cleanup.optString("headerHash") == hash(archivedHeader) &&
            cleanup.optString("projectionHash") == hash(retained) &&
            cleanup.optString("recordId") == retained.optString("id") &&
            fields.containsKey(cleanup.optString("storeName")) &&
            cleanup.optJSONArray("basis") != null &&
            cleanup.optString("originalFingerprint").isNotBlank() &&
            (!has("originalEnvelope") || cleanup.optString("originalFingerprint") == optString("fingerprint"))
    }

    /**
     * Only JSONException is caught, after which the call returns silently; edits already made to
     * root, its entries and guards stay in place.
     */
    fun applyConfirmed(
        root: JSONObject,
        benefitQueue: JSONObject?,
        scope: PairedSyncQueueStore.QueueScope,
        now: Long,
    ) {
        try {
            applyConfirmedChecked(root, benefitQueue, scope, now)
        } catch (e: JSONException) {
        }
    }

    /**
     * Runs per guard in scope, in this order: choose targets with evidence, clean queue entries,
     * then rebuild archivedResults. Each guard writes archivedResults back before the next guard
     * reads it.
     */
    private fun applyConfirmedChecked(
        root: JSONObject,
        benefitQueue: JSONObject?,
        scope: PairedSyncQueueStore.QueueScope,
        now: Long,
    ) {
        for (guard in root.optJSONArray("customerCleanupGuards").rows()) {
            // A guard without a receipt object clears nothing.
            if (!guard.optJSONObject("scope").sameScope(scope) || guard.optJSONObject("receipt") == null) continue
            val guardTargets = guard.targets()
            // Only these keys are copied from a receipt's proof selection into the guard, so no
            // other proof content is stored there.
            val selectionFields = setOf(
                "storeName",
                "recordId",
                "field",
                "revision",
                "targetHash",
                "requestId",
                "requestHash",
                "cleanupTargetHash",
                "storeId",
                "customerId",
                "entryHash",
                "requestFingerprintHash",
                "replayFingerprint"
            )
            // Only benefit-store selections are kept; when the list is written back below, any
            // non-benefit selection in the guard's array is dropped.
            val financialSelections = guard.optJSONArray("financialSelections").rows()
                .filter { it.store() in benefitStores }.toMutableList()
            benefitQueue?.let { queue ->
                for (trusted in trustedSelections(queue, guard, scope, guardTargets)) {
                    val safe = JSONObject()
                    selectionFields.forEach { if (trusted.has(it)) safe.put(it, trusted.get(it)) }
                    // Selections are deduplicated by canonical text, so rerunning against the same
                    // benefit queue adds nothing.
                    if (financialSelections.none {
                            PairedHubProtocol.canonicalJson(it) == PairedHubProtocol.canonicalJson(safe)
                        }
                    ) financialSelections.add(safe)
                }
            }
            // Written back only when non-empty, so a guard without selections keeps its array as
            // it was.
            if (financialSelections.isNotEmpty()) guard.put("financialSelections", JSONArray(financialSelections))
            val selectedSales = guard.optJSONArray("managedSalesSelections").rows()
            // A target is cleared only when evidence names the same store, record, field, value
            // hash and revision. Example: a ledger target at revision 4 with a selection at
            // revision 3 is not selected.
            val selected = guardTargets.filter { target ->
                val evidence = if (target.optString("storeName") in salesStores)
                    selectedSales else financialSelections
                evidence.any { it.sameTarget(target) && it.revision() == target.revision() }
            }
            if (selected.isEmpty()) continue
            // Live and archived results both serve as server acknowledgement for confirmed.
            // Projection records created below carry no response, so they never confirm anything.
            val confirmedProcessed = (root.optJSONArray("results").rows() + root.optJSONArray("archivedResults").rows())
                .filter { it.optJSONObject("scope").sameScope(scope) }
            listOf("entries", "archivedEntries").forEach { key ->
                for (entry in root.optJSONArray(key).rows()) {
                    if (!entry.optJSONObject("scope").sameScope(scope)) continue
                    // Entries projected by an earlier run carry only originalEnvelope, the header
                    // without payload; their content is then read from retainedProjection.
                    val envelope = entry.optJSONObject("envelope") ?: entry.optJSONObject("originalEnvelope") ?: continue
                    val storeName = envelope.optString("storeName")
                    val recordId = envelope.optString("recordId")
                    val applicableTargets = selected.filter {
                        it.optString("storeName") == storeName && it.optString("recordId") == recordId
                    }
                    if (applicableTargets.isEmpty()) continue
                    val projection = entry.isProjection()
                    val payload = if (projection) entry.optJSONObject("retainedProjection")
                    else envelope.optJSONObject("payload")
                    // The entry and its envelope must name the same operation, otherwise the entry
                    // is left alone.
                    if (payload == null || envelope.optString("operationId") != entry.optString("operationId")) continue
                    if (envelope.optString("realmId") != scope.realmId ||
                        envelope.optString("deviceId") != scope.deviceId
                    ) {
                        continue
                    }
                    // Only upserts whose tombstone is the boolean false are cleaned; deletes and
                    // entries with a missing tombstone flag are skipped.
                    if (envelope.optString("operation") != "upsert" || envelope.opt("tombstone") != false ||
                        payload.optString("id") != recordId
                    ) {
                        continue
                    }
                    // A projected entry is checked through its own hashes; an unprojected one
                    // needs a matching fingerprint, a matching payload hash and a server
                    // acknowledgement, and stays untouched without them.
                    if (projection && !entry.validProjection()) continue
                    if (!projection) {
                        if (hash(envelope) != entry.optString("fingerprint")) continue
                        // Same recipe as for archived acknowledgements below: store, record, fixed
                        // upsert flags and the payload.
                        val payloadHash = hash(JSONObject()
                            .put("storeName", storeName)
                            .put("recordId", recordId)
                            .put("operation", "upsert")
                            .put("tombstone", false)
                            .put("payload", payload))
                        if (payloadHash != envelope.optString("payloadHash") || !confirmed(
                                confirmedProcessed, scope, envelope
                            )
                        ) continue
                    }
                    // The header keeps operationId, payloadHash and the other envelope fields but
                    // no payload, so once stored the uncleaned payload is gone from the entry and
                    // only the retained copy with nulled targets remains.
                    val header = envelope.copy().also { it.remove("payload") }
                    // getString throws when the entry has no fingerprint, which ends the whole run
                    // through the JSONException catch.
                    val originalFingerprint = entry.getString("fingerprint")
                    if (project(
                            entry, payload, header, storeName, applicableTargets,
                            guard, scope, originalFingerprint
                        )
                    ) {
                        // The envelope holding the uncleaned payload is removed and the header
                        // takes its place; with customerCleanup set by project, later runs read
                        // this entry as a projection. It is parked in review_required with no next
                        // attempt.
                        entry.remove("envelope")
                        entry.put("originalEnvelope", header)
                            .put("state", "review_required")
                            .put("lastErrorCode", "CUSTOMER_DATA_REQUEST_CLEANUP_PENDING")
                            .put("nextAttemptAt", JSONObject.NULL)
                        // rememberOperation needs the guard to hold an operations array;
                        // getJSONArray throws otherwise.
                        guard.rememberOperation(
                            entry.optString("operationId"), envelope.optString("payloadHash"),
                            entry.getString("fingerprint")
                        )
                    }
                }
            }
            // archivedResults is rebuilt in order; results from other scopes and results that
            // cannot be cleaned are copied over unchanged.
            val archivedResults = JSONArray()
            for (result in root.optJSONArray("archivedResults").rows()) {
                if (!result.optJSONObject("scope").sameScope(scope)) {
                    archivedResults.put(result)
                    continue
                }
                // An already projected result is cleaned again in place with this guard's targets
                // and is kept whether or not it is valid.
                if (result.isProjection()) {
                    if (result.validProjection()) {
                        val cleanup = result.getJSONObject("customerCleanup")
                        project(
                            result, result.getJSONObject("retainedProjection"),
                            result.getJSONObject("originalAcknowledgement"),
                            cleanup.getString("storeName"), selected, guard, scope,
                            cleanup.getString("originalFingerprint")
                        )
                    }
                    archivedResults.put(result)
                    continue
                }
                // Only contract version 1 responses from this realm are split; others are kept
                // whole.
                val response = result.optJSONObject("response")
                if (response == null || response.optInt("contractVersion") != 1 ||
                    response.optString("realmId") != scope.realmId
                ) {
                    archivedResults.put(result)
                    continue
                }
                val remaining = JSONArray()
                val retainedProjections = mutableListOf<JSONObject>()
                for (acknowledgement in response.optJSONArray("acknowledgements").rows()) {
                    val payload = acknowledgement.optJSONObject("currentPayload")
                    val store = acknowledgement.optString("storeName")
                    val recordId = acknowledgement.optString("recordId")
                    // An acknowledgement stays in the result unless it has a payload for a known
                    // store whose id equals recordId, an operationId, an accepted status and this
                    // scope's storeId. conflict is accepted here, while confirmed does not accept
                    // it for queue entries.
                    if (payload == null || store !in fields || recordId != payload.optString("id") ||
                        acknowledgement.optString("operationId").isBlank() ||
                        acknowledgement.optString("status") !in setOf(
                            "applied", "duplicate", "conflict", "redacted_by_customer_request"
                        ) ||
                        !acknowledgement.has("storeId") ||
                        acknowledgement.optString("storeId") != scope.storeId
                    ) {
                        remaining.put(acknowledgement)
                        continue
                    }
                    // The acknowledged payload hash must equal one rebuilt from the current
                    // payload, so a payload that no longer matches its hash is left in place.
                    val ackPayloadHash = acknowledgement.optString("currentPayloadHash")
                    val expectedPayloadHash = hash(JSONObject()
                        .put("storeName", store)
                        .put("recordId", recordId)
                        .put("operation", "upsert")
                        .put("tombstone", false)
                        .put("payload", payload))
                    if (ackPayloadHash != expectedPayloadHash) {
                        remaining.put(acknowledgement)
                        continue
                    }
                    val header = acknowledgement.copy().also { it.remove("currentPayload") }
                    // Each cleaned acknowledgement becomes its own archived record carrying the
                    // result's scope, receipt and authority and the acknowledgement header, so
                    // validProjection can check it later without the original payload.
                    val projection = JSONObject()
                        .put("scope", result.getJSONObject("scope").copy())
                        .put("receiptId", result.opt("receiptId") ?: JSONObject.NULL)
                        .put("operationIds", JSONArray().put(acknowledgement.getString("operationId")))
                        .put("authority", result.opt("authority") ?: JSONObject.NULL)
                        .put("originalAcknowledgement", header)
                        .put(
                            "sourceResponseFingerprint",
                            result.optString("sourceResponseFingerprint").ifBlank { hash(response) }
                        )
                        .put("archivedAt", now)
                        .put("archiveReason", "CUSTOMER_DATA_REQUEST")
                    // The fingerprint passed is the hash of the full acknowledgement, payload
                    // included, taken before any clearing; it stays in customerCleanup as
                    // originalFingerprint.
                    if (!project(
                            projection, payload, header, store, selected, guard, scope,
                            hash(acknowledgement)
                        )
                    ) {
                        remaining.put(acknowledgement)
                        continue
                    }
                    // The operation is remembered with that same acknowledgement hash as its
                    // fingerprint.
                    guard.rememberOperation(
                        acknowledgement.getString("operationId"),
                        acknowledgement.optString("payloadHash"),
                        hash(acknowledgement)
                    )
                    retainedProjections.add(projection)
                }
                // Example: a result with three acknowledgements, one cleaned, becomes a copy
                // holding the two others plus one projection record. When all are cleaned, the
                // original result is dropped and only projections remain.
                if (retainedProjections.isEmpty()) {
                    archivedResults.put(result)
                } else {
                    if (remaining.length() > 0) {
                        // The split copy gets operationIds rebuilt from the remaining
                        // acknowledgements and keeps a source fingerprint, computed from the
                        // untrimmed response when the result had none.
                        val split = result.copy().put("response", response.copy().put("acknowledgements", remaining))
                        archivedResults.put(
                            split
                                .put("operationIds", JSONArray(remaining.rows().map { it.optString("operationId") }))
                                .put("sourceResponseFingerprint", result.optString("sourceResponseFingerprint").ifBlank { hash(response) })
                        )
                    }
                    for (projection in retainedProjections) archivedResults.put(projection)
                }
            }
            root.put("archivedResults", archivedResults)
        }
    }

    /**
     * An envelope is confirmed when some in-scope contract version 1 response from this realm
     * acknowledges its operationId and payloadHash with status applied, duplicate or
     * redacted_by_customer_request. storeName, recordId, storeId and realmId on the
     * acknowledgement may be absent but must match when present.
     */
    private fun confirmed(
        results: List<JSONObject>,
        scope: PairedSyncQueueStore.QueueScope,
        envelope: JSONObject
    ): Boolean = results.any { confirmed ->
        val response = confirmed.optJSONObject("response") ?: return@any false
        if (response.optInt("contractVersion") != 1 ||
            response.optString("realmId") != scope.realmId
        ) return@any false
        response.optJSONArray("acknowledgements").rows().any { ack ->
            ack.optString("operationId") == envelope.optString("operationId") &&
                ack.optString("payloadHash") == envelope.optString("payloadHash") &&
                ack.optString("status") in setOf(
                    "applied", "duplicate", "redacted_by_customer_request"
                ) && listOf("storeName", "recordId").all {
                    !ack.has(it) || ack.optString(it) == envelope.optString(it)
                } && (!ack.has("storeId") || ack.optString("storeId") == scope.storeId) &&
                (!ack.has("realmId") || ack.optString("realmId") == scope.realmId)
        }
    }

    /**
     * Adds at most one operations row per operationId; a later call with the same id keeps the
     * first row's hash and fingerprint.
     */
    private fun JSONObject.rememberOperation(
        operationId: String, payloadHash: String, fingerprint: String
    ) {
        val operations = getJSONArray("operations")
        if (operations.rows().none { it.optString("operationId") == operationId }) {
            operations.put(JSONObject()
                .put("operationId", operationId)
                .put("payloadHash", payloadHash)
                .put("fingerprint", fingerprint))
        }
    }

    /**
     * Clears this record's selected targets in a copy of payload and, if any field changed, stores
     * the copy and a fresh customerCleanup on entry and the evidence in the guard's
     * financialReplays. Returns false without touching entry or guard when nothing changed or the
     * payload belongs to another store or customer.
     */
    private fun project(
        entry: JSONObject,
        payload: JSONObject,
        header: JSONObject,
        storeName: String,
        selected: List<JSONObject>,
        guard: JSONObject,
        scope: PairedSyncQueueStore.QueueScope,
        originalFingerprint: String
    ): Boolean {
        if (payload.optString("storeId") != scope.storeId ||
            payload.optString("customerId") != guard.optString("customerId")
        ) return false
        val retained = payload.copy()
        val cleanup = entry.optJSONObject("customerCleanup")
        // Evidence from earlier runs is carried forward, so basis grows across guards and runs.
        val basis = cleanup?.optJSONArray("basis").rows().toMutableList()
        val replay = guard.optJSONArray("financialReplays").rows().toMutableList()
        var changed = false
        for (target in selected.filter {
            it.optString("storeName") == storeName && it.optString("recordId") == payload.optString("id")
        }) {
            // The uncleaned payload must still hold the target's exact value at its revision.
            // fieldHash reads payload, not the retained copy, so clearing one target does not
            // disturb the check of the next.
            if (payload.fieldHash(target) != target.optString("hash")) continue
            val isExchange = target.optString("field") == "exchange.reason"
            val parent = if (isExchange) retained.optJSONObject("exchange") else retained
            val key = if (isExchange) "reason" else target.optString("field")
            // A field that is already null is not counted as a change.
            if (parent == null || parent.isNull(key)) continue
            parent.put(key, JSONObject.NULL)
            changed = true
            // Ties the target to this guard's request; inspect accepts basis rows only when these
            // three values equal the guard's.
            val evidence = target.copy()
                .put("requestId", guard.getString("requestId"))
                .put("requestHash", guard.getString("requestHash"))
                .put("cleanupTargetHash", guard.getString("targetHash"))
                .put(
                    "evidenceSource",
                    if (storeName in salesStores) "pc-request-manifest" else "benefit-pc-receipt"
                )
            // basis dedupes per target and request, so one target cleared under two requests gets
            // two rows; replay dedupes per target only.
            if (basis.none { it.sameTarget(evidence) && it.optString("requestId") == evidence.optString("requestId") }) basis.add(evidence)
            if (replay.none { it.sameTarget(evidence) }) replay.add(evidence)
        }
        if (!changed) return false
        // headerHash and projectionHash are taken from exactly the values stored here, which is
        // what validProjection recomputes later.
        entry.put("retainedProjection", retained)
            .put("customerCleanup", JSONObject()
                .put("schema", SCHEMA)
                .put("storeName", storeName)
                .put("recordId", payload.getString("id"))
                .put("originalFingerprint", originalFingerprint)
                .put("replayAllowed", false)
                .put("headerHash", hash(header))
                .put("projectionHash", hash(retained))
                .put("basis", JSONArray(basis)))
        // rejectReintroduced compares incoming values against this list.
        guard.put("financialReplays", JSONArray(replay))
        return true
    }

    /**
     * Throws QueueStoreException when value, at any depth, holds a record of the guard's customer
     * and this store whose target field still hashes to a cleared target's value. storeHint names
     * the store of top-level items whose shape cannot tell it.
     */
    fun rejectReintroduced(
        root: JSONObject, scope: PairedSyncQueueStore.QueueScope, value: JSONObject, storeHint: String? = null
    ) {
        for (guard in root.optJSONArray("customerCleanupGuards").rows()) {
            if (!guard.optJSONObject("scope").sameScope(scope)) continue
            val targets = guard.optJSONArray("financialReplays").rows()
            // A value that names no customer or store is read as the guard's, in this scope.
            walkReject(guard, scope, targets, value, storeHint, guard.optString("customerId"), scope.storeId, 0)
        }
    }

    private fun walkReject(
        guard: JSONObject,
        scope: PairedSyncQueueStore.QueueScope,
        targets: List<JSONObject>,
        value: Any?,
        storeHint: String?,
        inheritedCustomer: String,
        inheritedStore: String,
        depth: Int
    ) {
        // Past 64 levels the walk stops without rejecting.
        if (depth > 64) return
        if (value is JSONArray) {
            for (index in 0 until value.length()) {
                walkReject(guard, scope, targets, value.opt(index), storeHint, inheritedCustomer, inheritedStore, depth + 1)
            }
            return
        }
        // Non-container leaves are ignored.
        val item = value as? JSONObject ?: return
        // Ids are inherited from the enclosing object, so nested items without their own
        // customerId or storeId count as the parent's.
        val customerId = item.optString("customerId", inheritedCustomer)
        val storeId = item.optString("storeId", inheritedStore)
        // An object of another customer or store is skipped together with everything under it.
        if (customerId != guard.optString("customerId") || storeId != scope.storeId) return
        // An explicit hint wins; otherwise accountId with action reads as a ledger entry and lines
        // with an exchange object as a bundle purchase. An object matching neither stays null and
        // matches no target.
        var inferred = storeHint
        if (inferred == null) {
            if (item.has("accountId") && item.has("action")) inferred = "benefitLedgerEntries"
            else if (item.optJSONArray("lines") != null && item.optJSONObject("exchange") != null) inferred = "bundlePurchases"
        }
        // A match needs the same store and record and the same value at the same revision, so a
        // record whose field was since changed, nulled or given another revision passes.
        if (targets.any {
                it.optString("storeName") == inferred && it.optString("recordId") == item.optString("id") &&
                    item.fieldHash(it) == it.optString("hash")
            }
        ) {
            throw QueueStoreException("CUSTOMER_DATA_REQUEST_CLEANUP_PENDING")
        }
        // proof and cleanupReceipts subtrees are not walked; they carry the selection evidence
        // that trustedSelections reads.
        item.keys().forEach { key ->
            if (key == "proof" || key == "cleanupReceipts") return@forEach
            // Child hints come from key names: entries and references imply ledger entries,
            // purchase and purchases imply bundle purchases, and any other key clears the hint.
            walkReject(
                guard, scope, targets, item.opt(key),
                when (key) {
                    "entries", "references" -> "benefitLedgerEntries"
                    "purchase", "purchases" -> "bundlePurchases"
                    else -> null
                }, customerId, storeId, depth + 1
            )
        }
    }

    /**
     * Returns the otherQueues status for one guard; on any JSONException it reports pending with
     * one pending item and inspection_incomplete instead of throwing.
     */
    fun inspect(
        root: JSONObject, benefitQueue: JSONObject?, guard: JSONObject, scope: PairedSyncQueueStore.QueueScope
    ): JSONObject =
        try {
            inspectChecked(root, benefitQueue, guard, scope)
        } catch (e: JSONException) {
            JSONObject().put("area", "otherQueues").put("state", "pending")
                .put("processedCount", 0).put("pendingCount", 1)
                .put("reason", "inspection_incomplete")
        }

    private fun inspectChecked(
        root: JSONObject, benefitQueue: JSONObject?, guard: JSONObject, scope: PairedSyncQueueStore.QueueScope
    ): JSONObject {
        // Unlike targets(), only the store is filtered here; a target with an unlisted field is
        // caught per record in inspectValue as a mismatch.
        val targets = (guard.optJSONArray("inspectionTargets") ?: guard.optJSONArray("targets")).rows()
            .filter { it.optString("storeName") in fields }
        var incomplete = false
        var mismatch = false
        var pending = 0
        var processed = 0
        // Folds one record's observation: incomplete and mismatch stay set across records; a
        // record counts as pending if any target is pending, else as processed only if a target
        // matched and the record was not incomplete.
        fun record(observed: Observation) {
            incomplete = incomplete || observed.incomplete
            mismatch = mismatch || observed.mismatch
            if (observed.pending) pending++ else if (observed.matched && !observed.incomplete) processed++
        }
        val benefitTargets = targets.filter { it.optString("storeName") in benefitStores }
        if (targets.isNotEmpty()) {
            val financialSelections = guard.optJSONArray("financialSelections").rows()
                .filter { it.store() in benefitStores }
            // Evidence that a nulled field is an accepted cleanup: the guard's selections plus
            // those from benefit-queue receipts that pass trustedSelections.
            val selections = financialSelections + (benefitQueue?.let { queue ->
                trustedSelections(queue, guard, scope, benefitTargets)
            } ?: emptyList())
            listOf("entries", "archivedEntries", "results", "archivedResults").forEach { key ->
                for (entry in root.optJSONArray(key).rows()) {
                    if (!entry.optJSONObject("scope").sameScope(scope)) continue
                    val observed = Observation()
                    // A projection is judged only against targets for its own store and record; an
                    // invalid one counts as a mismatch, and a projection with no such target is
                    // not counted at all.
                    if (entry.isProjection()) {
                        val cleanup = entry.getJSONObject("customerCleanup")
                        val selected = targets.filter {
                            it.optString("storeName") == cleanup.optString("storeName") &&
                                it.optString("recordId") == cleanup.optString("recordId")
                        }
                        if (selected.isNotEmpty()) {
                            if (!entry.validProjection()) observed.remaining(true)
                            else {
                                val retained = entry.getJSONObject("retainedProjection")
                                val storeName = cleanup.getString("storeName")
                                // basis rows count as evidence only when they belong to this
                                // guard's request; sales rows must also come from the request
                                // manifest and still match a managedSalesSelections entry at the
                                // same revision.
                                val receiptSelections = cleanup.optJSONArray("basis").rows()
                                    .filter {
                                        it.optString("requestId") == guard.optString("requestId") &&
                                            it.optString("requestHash") == guard.optString("requestHash") &&
                                            it.optString("cleanupTargetHash") == guard.optString("targetHash") &&
                                            (
                                                if (it.optString("storeName") in salesStores) {
                                                    it.optString("evidenceSource") == "pc-request-manifest" &&
                                                        guard.optJSONArray("managedSalesSelections").rows()
                                                            .any {
                                                                selection ->
                                                                selection.sameTarget(it) &&
                                                                    selection.revision() == it.revision()
                                                            }
                                                } else true
                                            )
                                    }
                                retained.inspectValue(storeName, selected, guard, scope, selections + receiptSelections, observed)
                            }
                            record(observed)
                        }
                        continue
                    }
                    // Only entries still holding envelope are inspected here; an entry carrying
                    // only originalEnvelope without the projection schema is passed over.
                    if (key == "entries" || key == "archivedEntries") {
                        val envelope = entry.optJSONObject("envelope") ?: continue
                        val storeName = envelope.optString("storeName")
                        if (storeName !in fields) continue
                        val selected = targets.filter {
                            it.optString("storeName") == storeName && it.optString("recordId") == envelope.optString("recordId")
                        }
                        if (selected.isEmpty()) continue
                        // Field values are inspected first; the integrity checks below add a
                        // mismatch when envelope, payload hash or fingerprint no longer agree.
                        envelope.optJSONObject("payload").inspectValue(storeName, selected, guard, scope, selections, observed)
                        val payload = envelope.optJSONObject("payload")
                        // Unlike applyConfirmed, operation and tombstone are read from the
                        // envelope, so deletes are checked as well.
                        val payloadHash = hash(JSONObject()
                            .put("storeName", storeName)
                            .put("recordId", envelope.opt("recordId"))
                            .put("operation", envelope.opt("operation"))
                            .put("tombstone", envelope.opt("tombstone"))
                            .put("payload", payload))
                        val invalid = payload == null || payload.optString("id") != envelope.optString("recordId") ||
                            envelope.optString("realmId") != scope.realmId ||
                            envelope.optString("deviceId") != scope.deviceId ||
                            hash(envelope) != entry.optString("fingerprint") ||
                            envelope.optString("payloadHash") != payloadHash
                        if (invalid) observed.remaining(true)
                    } else {
                        val acknowledgements = entry.optJSONObject("response")?.optJSONArray("acknowledgements")?.rows().orEmpty()
                        for (acknowledgement in acknowledgements) {
                            val storeName = acknowledgement.optString("storeName")
                            // An acknowledgement for an unknown store cannot be judged; if its
                            // payload is the guard customer's and its id equals a target record,
                            // the inspection is marked incomplete.
                            if (storeName !in fields) {
                                val payload = acknowledgement.optJSONObject("currentPayload")
                                if (payload != null && payload.optString("customerId") == guard.optString("customerId")) {
                                    val related = targets.any { it.optString("recordId") == payload.optString("id") }
                                    if (related) observed.incomplete = true
                                }
                                continue
                            }
                            val selected = targets.filter {
                                it.optString("storeName") == storeName && it.optString("recordId") == acknowledgement.optString("recordId")
                            }
                            // Acknowledgements without a current payload have nothing to inspect
                            // and are skipped.
                            if (selected.isEmpty() || !acknowledgement.has("currentPayload") || acknowledgement.isNull("currentPayload")) continue
                            val payload = acknowledgement.getJSONObject("currentPayload")
                            if (payload.optString("id") != acknowledgement.optString("recordId")) observed.remaining(true)
                            else payload.inspectValue(storeName, selected, guard, scope, selections, observed)
                        }
                    }
                    record(observed)
                }
            }
            // Benefit targets also need the benefit queue itself; without it the result stays
            // incomplete. Requests and response data are walked without a store hint, so the store
            // is inferred from shape.
            if (benefitTargets.isNotEmpty()) {
                if (benefitQueue == null) incomplete = true
                else listOf("entries", "results").forEach { key ->
                    for (entry in benefitQueue.optJSONArray(key).rows()) {
                        if (!entry.optJSONObject("scope").sameScope(scope)) continue
                        if (entry.optJSONObject("request")?.optString("customerId") != guard.optString("customerId")) continue
                        val observed = Observation()
                        entry.getJSONObject("request").inspectValue(null, benefitTargets, guard, scope, selections, observed)
                        entry.optJSONObject("response")?.optJSONObject("data")
                            ?.inspectValue(null, benefitTargets, guard, scope, selections, observed)
                        record(observed)
                    }
                }
            }
        }
        // Example: an incomplete run with no pending records still reports state pending and
        // pendingCount 1. Reasons rank incomplete, then mismatch, then unconfirmed originals; a
        // guard with no targets reports complete with zero counts.
        return JSONObject()
            .put("area", "otherQueues")
            .put("state", if (pending == 0 && !incomplete) "complete" else "pending")
            .put("processedCount", processed)
            .put("pendingCount", if (incomplete) maxOf(1, pending) else pending)
            .put("reason", when {
                incomplete -> "inspection_incomplete"
                mismatch -> "source_mismatch"
                pending > 0 -> "original_not_confirmed"
                else -> JSONObject.NULL
            })
    }

    /**
     * Collects proof selections from benefit-queue results that match this guard's customer,
     * request and scope at each level: result, response (checked against responseHash and ok being
     * true), receipt and proof. A selection is kept only if it matches a target that the receipt
     * lists as processed and not as pending, at the same revision.
     */
    private fun trustedSelections(
        root: JSONObject,
        guard: JSONObject,
        scope: PairedSyncQueueStore.QueueScope,
        targets: List<JSONObject>
    ): List<JSONObject> {
        val trusted = mutableListOf<JSONObject>()
        for (entry in root.optJSONArray("results").rows()) {
            if (!entry.optJSONObject("scope").sameScope(scope)) continue
            if (entry.optJSONObject("request")?.optString("customerId") != guard.optString("customerId")) continue
            val response = entry.optJSONObject("response") ?: continue
            if (hash(response) != entry.optString("responseHash") || response.opt("ok") != true ||
                response.optString("realmId") != scope.realmId ||
                response.optString("storeId") != scope.storeId ||
                response.optString("customerId") != guard.optString("customerId")
            ) continue
            for (receipt in response.optJSONArray("cleanupReceipts").rows()) {
                val proof = receipt.optJSONObject("proof") ?: continue
                if (receipt.optString("representation") != "benefit-memo-projection-v1") continue
                if (receipt.optString("requestId") != guard.optString("requestId") ||
                    receipt.optString("state") !in setOf("processed", "partial", "applied") ||
                    receipt.optString("requestHash") != guard.optString("requestHash") ||
                    receipt.optString("targetHash") != guard.optString("targetHash") ||
                    receipt.optString("storeId") != scope.storeId ||
                    receipt.optString("customerId") != guard.optString("customerId") ||
                    proof.optString("realmId") != scope.realmId ||
                    proof.optString("storeId") != scope.storeId ||
                    proof.optString("customerId") != guard.optString("customerId")
                ) continue
                val processed = receipt.optJSONArray("processedTargets").rows()
                val pending = receipt.optJSONArray("pendingTargets").rows()
                for (selection in proof.optJSONArray("selections").rows()) {
                    if (selection.store() !in benefitStores) continue
                    val matches = targets.any { selected ->
                        selection.sameTarget(selected) &&
                            processed.any { it.sameTarget(selected) } &&
                            pending.none { it.sameTarget(selected) } &&
                            selection.revision() == selected.revision() &&
                            selection.optString("requestId") == guard.optString("requestId") &&
                            selection.optString("requestHash") == guard.optString("requestHash") &&
                            selection.optString("cleanupTargetHash") == guard.optString("targetHash") &&
                            selection.optString("storeId") == scope.storeId &&
                            selection.optString("customerId") == guard.optString("customerId")
                    }
                    if (matches) trusted.add(selection)
                }
            }
        }
        return trusted
    }

    /**
     * Recursive walk marking observed for each record under value that belongs to the guard's
     * customer and store: a target field still holding its original value is pending, a nulled one
     * counts only with selection evidence, and anything unexpected is a mismatch or leaves the
     * result incomplete.
     */
    private fun Any?.inspectValue(
        storeHint: String?,
        targets: List<JSONObject>,
        guard: JSONObject,
        scope: PairedSyncQueueStore.QueueScope,
        selections: List<JSONObject>,
        observed: Observation,
        inheritedCustomer: String = guard.getString("customerId"),
        inheritedStore: String = scope.storeId,
        depth: Int = 0
    ) {
        // Too deeply nested values cannot be inspected and leave the result incomplete.
        if (depth > 64) {
            observed.incomplete = true
            return
        }
        when (this) {
            is JSONArray -> for (index in 0 until length()) {
                get(index).inspectValue(storeHint, targets, guard, scope, selections, observed, inheritedCustomer, inheritedStore, depth + 1)
            }
            is JSONObject -> {
                // Ids are inherited as in walkReject; an object of another customer or store is
                // skipped with its subtree.
                val storeId = optString("storeId", inheritedStore)
                val customerId = optString("customerId", inheritedCustomer)
                if (storeId != scope.storeId || customerId != guard.optString("customerId")) return
                // A hint naming a known store wins; otherwise the store is inferred from shape,
                // falling back to the hint.
                var inferred = if (storeHint != null && storeHint in fields) storeHint else when {
                    has("accountId") && has("action") -> "benefitLedgerEntries"
                    optJSONArray("lines") != null && optJSONObject("exchange") != null -> "bundlePurchases"
                    else -> storeHint
                }
                val related = targets.filter {
                    it.optString("recordId") == optString("id") && it.optString("storeName") == inferred
                }
                // An object without an id cannot be tied to a record, so holding any target field
                // of the inferred store makes the result incomplete.
                if (optString("id").isBlank()) {
                    if (targets.any {
                            it.optString("storeName") == inferred &&
                                (
                                    if (it.optString("field") == "exchange.reason")
                                        optJSONObject("exchange")?.has("reason") == true
                                    else has(it.optString("field"))
                                )
                        }
                    ) observed.incomplete = true
                }
                // An id matching a target record while no store can be inferred is likewise
                // incomplete.
                if (inferred == null && targets.any { it.optString("recordId") == optString("id") }) observed.incomplete = true
                related.forEach { target ->
                    val field = target.optString("field")
                    val targetStore = target.optString("storeName")
                    val isExchange = field == "exchange.reason"
                    val root: JSONObject? = if (isExchange) optJSONObject("exchange") else this
                    val key = if (isExchange) "reason" else field
                    // matched is set before the checks, so every related record counts toward
                    // processed or pending.
                    observed.matched = true
                    // An unlisted field, a missing field, an unusable revision or a revision other
                    // than the target's counts as a mismatch.
                    if (field !in fields.getValue(targetStore) || root == null || !root.has(key) ||
                        revision() == null || revision() != target.revision()
                    ) { observed.remaining(true); return@forEach }
                    // A nulled field passes only when some selection vouches for this target at
                    // the record's revision; otherwise it is pending with a mismatch.
                    if (root.isNull(key)) {
                        if (selections.none { it.sameTarget(target) && it.revision() == revision() }) observed.remaining(true)
                    } else {
                        // Same recipe as fieldHash. An equal hash means the original value is
                        // still there, pending without mismatch; any other value is pending with a
                        // mismatch.
                        val actual = hash(JSONObject()
                            .put("storeName", targetStore)
                            .put("recordId", getString("id"))
                            .put("field", field)
                            .put("value", root.get(key))
                            .put("revision", revision())
                            .put("relatedEvents", JSONArray()))
                        observed.remaining(actual != target.optString("hash"))
                    }
                }
                // An exchange event carrying a reason for a targeted purchase is checked as if
                // applied. Example: {action: "exchange", purchaseId: "p1", reason: "r", after:
                // {id: "p1", ...}} is walked as purchase p1 with exchange.reason set to "r".
                if (optString("action") == "exchange" && has("reason")) {
                    val after = optJSONObject("after")
                    if (targets.any {
                            it.optString("storeName") == "bundlePurchases" &&
                                it.optString("recordId") == optString("purchaseId")
                        }
                    ) {
                        // Without after the event cannot be checked, and the walk of this object
                        // ends here, children included.
                        if (after == null) { observed.incomplete = true; return }
                        val projected = JSONObject(PairedHubProtocol.canonicalJson(after))
                        (projected.optJSONObject("exchange") ?: JSONObject().also { projected.put("exchange", it) })
                            .put("reason", get("reason"))
                        projected.inspectValue("bundlePurchases", targets, guard, scope, selections, observed, customerId, storeId, depth + 1)
                    }
                }
                keys().forEach { key ->
                    if (key == "proof" || key == "cleanupReceipts") return@forEach
                    val child = get(key)
                    // A fingerprint string not in the sha256-hex form is hashed and looked up
                    // through requestFingerprintHash: a hit is pending without mismatch, a miss is
                    // a mismatch when this object relates to a target and incomplete otherwise.
                    if ((key == "requestFingerprint" || key == "operationFingerprint") && child is String && !bodyFreeFingerprint.matches(child)) {
                        val selected = selections.any { it.optString("requestFingerprintHash") == hash(child) }
                        if (selected) observed.remaining(false)
                        else if (related.isNotEmpty()) observed.remaining(true)
                        else observed.incomplete = true
                    }
                    child.inspectValue(
                        when (key) { "entries", "references" -> "benefitLedgerEntries"; "purchase", "purchases" -> "bundlePurchases"; else -> null },
                        targets, guard, scope, selections, observed, customerId, storeId, depth + 1
                    )
                }
            }
            else -> Unit
        }
    }

    /**
     * Per-record flags: pending means some target is not yet settled, matched that a target was
     * found, mismatch that the content found disagrees, incomplete that the record could not be
     * judged.
     */
    private class Observation {
        var incomplete = false
        var matched = false
        var mismatch = false
        var pending = false
        /**
         * remaining(false) marks pending only; remaining(true) also sets mismatch, which is never
         * reset.
         */
        fun remaining(changed: Boolean = false) {
            matched = true
            pending = true
            mismatch = mismatch || changed
        }
    }
}
