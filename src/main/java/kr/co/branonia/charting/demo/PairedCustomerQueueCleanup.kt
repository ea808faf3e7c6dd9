/*
 * Validates customer data request bundles returned by the hub for a paired device, stores them as
 * cleanup guards, and rewrites retained queue entries and stored results so that targeted customer
 * fields are nulled before any copy is resent. apply runs after a batch acknowledgement: proof
 * checks each bundle and recomputes its hashes, guard records the confirmed targets, then entries
 * and results are projected and tagged with a customerCleanup marker. observe later attaches the
 * hub's receipt and binding hash to guards, collectReports re-inspects every area and emits
 * per-request reports, and acknowledgeReports stores the hub's acknowledgements of those reports.
 * rejectReintroduced consults the same guards to refuse operations that would bring cleaned data
 * back. All state lives in the shared root JSON object, and validation failures raise
 * QueueStoreException codes such as INVALID_ACK.
 */
package kr.co.branonia.charting.demo

import org.json.JSONArray
import org.json.JSONObject

/**
 * Applies hub-confirmed customer data requests to retained queue entries and
 * results, and reports the resulting cleanup state per request.
 */
internal object PairedCustomerQueueCleanup {
    /**
     * Schema tag written into cleanup results and markers; validProjection accepts a marker only
     * when it carries exactly this value.
     */
    private const val SCHEMA = "customer-native-queue-cleanup-v1"
    /**
     * Format of every value produced by hash(): the sha256: prefix plus 43 unpadded base64url
     * characters, the length of an encoded 32-byte digest. Used to vet binding hashes, receipt
     * payload hashes, target hashes and request fingerprints.
     */
    private val digest = Regex("^sha256:[A-Za-z0-9_-]{43}$")
    /**
     * Stores whose whole-record targets (field absent or null) project() knows how to clean; a
     * whole-record target in any other store makes the projection pending.
     */
    private val wholeStores = setOf(
        "visits", "intakes", "careRecords", "chartSessions", "returnCheckIns"
    )
    /**
     * Free-text fields per store that a field-level target may clear directly; a field outside
     * this map that is also not a general field makes the target pending.
     */
    private val memoFields = mapOf(
        "customers" to setOf("concern"),
        "sharedNotes" to setOf("text"),
        "careEpisodes" to setOf("goals", "bodyAreas")
    )
    /**
     * Personal fields a general_information_delete may name; generalField also accepts them on
     * intakes when written with a form. prefix.
     */
    private val generalFields = setOf(
        "name", "birth", "phone", "job", "referral", "residenceRegion", "workRegion"
    )
    /**
     * Keys nulled on a careRecords row when its whole record is targeted.
     */
    private val careFields = listOf(
        "specialNote", "beforeNote", "responseLevel", "responseTags", "responseNote",
        "nextVisitNote", "beforeAfterNote", "assessmentType"
    )
    /**
     * Keys nulled inside the form object of an intakes row when its whole record is targeted.
     */
    private val intakeFields = listOf(
        "concerns", "goals", "allergy", "pressure", "heat", "aroma",
        "preferredCare", "dislikedCare", "sectionNotes", "specialNote",
        "customAnswers", "consultationSnapshot"
    )
    /**
     * Keys nulled inside the payload of a chartSessions row when its whole record is targeted.
     */
    private val chartFields = listOf(
        "assessment", "records", "customFields", "memo", "annotationsByView"
    )
    /**
     * Keys nulled on a returnCheckIns row when its whole record is targeted.
     */
    private val returnFields = listOf(
        "priorityCare", "precautions", "recommendation",
        "overrideReasonCode", "overrideReasonNote"
    )

    /**
     * Upper bound on reports accepted per call to appReports; a larger array is rejected outright
     * rather than truncated.
     */
    private const val MAX_RESULT_REPORTS = 100

    /** Accepts only IndexedDB-sourced reports and returns a canonical copy. */
    fun appReports(value: JSONArray): JSONArray {
        // Size is checked first, so an oversized array fails before its items are read; objects()
        // also throws INVALID_ACK if any element is not a JSON object.
        if (
            value.length() > MAX_RESULT_REPORTS ||
            objects(value).any { it.optString("source") != "indexeddb" }
        ) {
            throw QueueStoreException("CUSTOMER_DEVICE_RESULT_INVALID")
        }
        // Parsing the canonical text yields a new array in canonical form, so later edits to the
        // input do not reach the returned value.
        return JSONArray(PairedHubProtocol.canonicalJson(value))
    }

    /**
     * True when the response carries any one of the four result-extension keys; observe returns
     * early for responses that carry none of them.
     */
    fun hasResultExtension(response: JSONObject): Boolean = listOf(
        "customerDeviceResultBinding", "customerDeviceResultRequests",
        "customerDeviceResultAcknowledgements", "customerDeviceResultRejections"
    ).any(response::has)

    /**
     * Checked view of one request: targets are either the hub-processed targets chosen by proof()
     * or a guard's stored targets, scope is the queue being cleaned, receipt is set only when
     * built by proof(), and managedSalesTargets are the sales memo selections confirmed against
     * the bundle.
     */
    private data class Proof(
        val request: JSONObject,
        val targets: List<JSONObject>,
        val scope: PairedSyncQueueStore.QueueScope,
        val receipt: JSONObject? = null,
        val managedSalesTargets: List<JSONObject> = emptyList()
    ) {
        // Both getters use getString and throw when the key is missing; proof() has already
        // rejected blank ids, while guard-built proofs rely on the guard holding them.
        val id: String get() = request.getString("requestId")
        val customer: String get() = request.getString("customerId")
    }

    /**
     * Outcome of project(): value is the cleaned payload copy, basis maps target slots to the
     * hashes they matched, changed means a non-null key was nulled, pending means some target
     * could not be verified or cleaned, matched means at least one target hash matched.
     */
    private data class Projection(
        val value: JSONObject,
        val basis: JSONObject,
        val changed: Boolean,
        val pending: Boolean,
        val matched: Boolean = false
    )

    /**
     * Resolves a target's store and field to a general field name: customers fields count
     * directly, intakes fields only when written form.<name>. Example: (intakes, form.phone) gives
     * phone; (intakes, phone) and (visits, name) give null.
     */
    private fun generalField(store: String, field: String?): String? =
        if (store == "customers" && field in generalFields) field
        else if (store == "intakes" && field?.startsWith("form.") == true) {
            // substring(5) drops the five-character form. prefix; a remainder outside
            // generalFields still yields null.
            field.substring(5).takeIf { it in generalFields }
        } else null

    /**
     * Builds the value that project() hashes for a general field target, so the hash depends on
     * every copy of that field, not just the plain key.
     */
    private fun generalValue(source: JSONObject, store: String, field: String): Any {
        if (store == "intakes") {
            // An intake without a form hashes its value as JSON null.
            val form = source.optJSONObject("form") ?: return JSONObject.NULL
            // Consultation questions linked to the field are gathered with their position, id and
            // answers, so editing any linked answer changes the hash even when the form field
            // itself is unchanged.
            val questions = form.optJSONObject("consultationSnapshot")?.optJSONArray("questions")
            val linked = JSONArray()
            if (questions != null) {
                for (index in 0 until questions.length()) {
                    val item = questions.optJSONObject(index) ?: continue
                    if (item.optString("field") == field) {
                        linked.put(
                            JSONObject()
                                .put("index", index)
                                .put("id", if (item.has("id")) item.opt("id") else JSONObject.NULL)
                                .also { result ->
                                    for (key in listOf("answer", "answerLabels")) {
                                        // Answer keys are copied only when present, so an absent
                                        // answer is omitted rather than written as null.
                                        if (item.has(key)) result.put(key, item.get(key))
                                    }
                                }
                        )
                    }
                }
            }
            // With linked questions the value is an object holding consultationAnswers plus value
            // when the form has the field; without them it is the form field alone, or null when
            // missing.
            if (linked.length() > 0) {
                return JSONObject().put("consultationAnswers", linked).also { result ->
                    if (form.has(field)) result.put("value", form.get(field))
                }
            }
            return if (form.has(field)) form.get(field) else JSONObject.NULL
        }
        // phone and birth are hashed together with their derived keys phoneNormalized and age, the
        // same keys project() clears alongside them; any other field hashes its raw value or null.
        val protectedKeys = when (field) {
            "phone" -> listOf("phone", "phoneNormalized")
            "birth" -> listOf("birth", "age")
            else -> null
        } ?: return if (source.has(field)) source.get(field) else JSONObject.NULL
        // Missing derived keys are left out, so a customer holding only phone hashes as an object
        // with just phone.
        return JSONObject().also { result ->
            protectedKeys.forEach { key -> if (source.has(key)) result.put(key, source.get(key)) }
        }
    }

    /** Rejects queued operations that would reintroduce data removed by a customer data request. */
    fun rejectReintroduced(root: JSONObject, operations: JSONArray) {
        // Guards are read once; every operation is then checked against all guards in its scope.
        val guards = objects(root.optJSONArray("customerCleanupGuards"))
        for (operation in objects(operations)) {
            // An operation whose hash equals the fingerprint of a retained entry with the same id
            // and a live envelope is a resend of content already queued and skips the guard
            // checks.
            val retainedFingerprint = objects(root.optJSONArray("entries")).any { entry ->
                entry.optString("operationId") == operation.optString("operationId") &&
                    entry.optJSONObject("envelope") != null &&
                    entry.optString("fingerprint") == hash(operation)
            }
            if (!retainedFingerprint) for (guard in guards) {
                val scopeJson = guard.getJSONObject("scope")
                // A guard applies only to operations in its realm, device and store; the
                // operation's storeId is read from its payload.
                val sameScope = operation.optString("realmId") == scopeJson.optString("realmId") &&
                    operation.optString("deviceId") == scopeJson.optString("deviceId") &&
                    operation.optJSONObject("payload")?.optString("storeId") ==
                    scopeJson.optString("storeId")
                if (!sameScope) continue
                // Reusing an operationId that the guard recorded as cleaned is refused whatever
                // the operation now contains.
                if (objects(guard.optJSONArray("operations")).any {
                        it.optString("operationId") == operation.optString("operationId")
                    }
                ) throw QueueStoreException("OPERATION_ID_REUSED")
                val queueScope = PairedSyncQueueStore.QueueScope(
                    scopeJson.getString("realmId"), scopeJson.getString("deviceId"),
                    scopeJson.getString("storeId")
                )
                // Financial queue checks run for each in-scope operation before the store-name
                // filter below, so they see operations from every store.
                PairedCustomerFinancialQueueInspection.rejectReintroduced(
                    root, queueScope, operation.getJSONObject("payload"),
                    operation.optString("storeName")
                )
                // Only the guard's own customerWorkspaces record can carry the targeted customer
                // fields.
                if (operation.optString("storeName") != "customerWorkspaces") continue
                if (operation.optString("recordId") != guard.optString("customerId")) continue
                val proof = Proof(guard, objects(guard.optJSONArray("targets")), queueScope)
                // With no basis, project() must match the guard's stored target hashes against the
                // incoming payload as it stands.
                val project = project(operation.getJSONObject("payload"), proof, null)
                // changed means at least one targeted key still holds a non-null value, so
                // accepting the operation would restore removed data.
                if (project.changed) {
                    throw QueueStoreException("CUSTOMER_DATA_REQUEST_CLEANUP_PENDING")
                }
            }
        }
    }

    /**
     * Returns stored cleanup results: all of them when scope is null, otherwise only those whose
     * realm, store and device all match.
     */
    fun summaries(root: JSONObject, scope: PairedSyncQueueStore.QueueScope?): JSONArray =
        JSONArray(objects(root.optJSONArray("customerCleanupResults")).filter {
            scope == null || sameScope(it.optJSONObject("scope"), scope)
        })

    /** Records the hub's result binding and receipts on the matching cleanup guards. */
    fun observe(
        root: JSONObject,
        scope: PairedSyncQueueStore.QueueScope,
        response: JSONObject
    ) {
        // Responses without the result extension leave guards untouched, and no binding checks
        // run.
        if (!hasResultExtension(response)) return
        val binding = response.optString("customerDeviceResultBinding")
        // The binding must have the hash format and the response must be contract version 1 for
        // this realm; otherwise nothing is recorded.
        if (!digest.matches(binding) || response.optString("realmId") != scope.realmId ||
            response.optInt("contractVersion") != 1
        ) throw QueueStoreException("INVALID_ACK")
        // Bundles from both lists go through proof(), which throws unless each carries a valid
        // request, receipt and summary.
        val requests = objects(response.optJSONArray("customerDataRequests")) +
            objects(response.optJSONArray("customerDeviceResultRequests"))
        for (bundle in requests) {
            val proof = proof(bundle, scope)
            // guard() creates the guard or checks the existing one against the proof, and merges
            // the processed targets into it.
            val guard = guard(root, proof)
            // proof() throws without a receipt and has checked recordRevision and serverSeq are at
            // least 1 and payloadHash is a digest. inspectionTargets keeps every request target,
            // processed and pending, while the guard's targets list holds only processed ones.
            guard.put("receipt", JSONObject()
                .put("recordRevision", proof.receipt!!.getLong("recordRevision"))
                .put("serverSeq", proof.receipt.getLong("serverSeq"))
                .put("payloadHash", proof.receipt.getString("payloadHash")))
                .put("bindingHash", binding)
                .put("inspectionTargets", proof.request.getJSONArray("targets"))
        }
        // Every guard in scope takes the new binding, including guards for requests absent from
        // this response, so collectReports sees the latest binding for all of them.
        for (guard in objects(root.optJSONArray("customerCleanupGuards"))) {
            if (sameScope(guard.optJSONObject("scope"), scope)) {
                guard.put("bindingHash", binding)
            }
        }
    }

    /**
     * Builds one report per cleanup guard that has a receipt and a valid binding,
     * and returns the reports that are new or not yet acknowledged.
     */
    fun collectReports(
        root: JSONObject,
        scope: PairedSyncQueueStore.QueueScope,
        now: Long,
        benefitQueue: JSONObject? = null
    ): JSONArray {
        // Confirmed financial cleanups are applied before any report is built in this call.
        PairedCustomerFinancialQueueInspection.applyConfirmed(
            root, benefitQueue, scope, now
        )
        // Earlier report wrappers, each holding report and possibly acknowledgement; the list is
        // updated in the loop and written back to root at the end.
        val previous = objects(root.optJSONArray("customerDeviceResults")).toMutableList()
        val response = JSONArray()
        for (guard in objects(root.optJSONArray("customerCleanupGuards"))) {
            // Only guards that observe() has given a receipt are reported.
            if (
                !sameScope(guard.optJSONObject("scope"), scope) ||
                guard.optJSONObject("receipt") == null
            ) continue
            val bindingHash = guard.optString("bindingHash")
            // A guard whose binding is missing or malformed is skipped until observe() records a
            // valid one.
            if (!digest.matches(bindingHash)) continue
            // inspectionTargets from observe() covers every request target; the processed-only
            // targets list is the fallback for guards without it.
            val proof = Proof(
                guard, objects(guard.optJSONArray("inspectionTargets") ?: guard.optJSONArray("targets")), scope
            )
            val areas = JSONArray()
            // Each of the four areas yields one summary: pendingCount counts copies that still
            // hold or may hold targeted data, processedCount counts copies whose target hashes
            // matched and need no further clearing.
            for (area in listOf("entries", "results", "archivedEntries", "archivedResults")) {
                var processed = 0
                var pending = 0
                // Classifies one payload of the guard's customer: an invalid marker, a projection
                // that would still null something, or an unverifiable target makes it pending;
                // otherwise a matched hash makes it processed. A payload with no matched and no
                // pending target counts in neither.
                fun inspect(payload: JSONObject, marker: JSONObject?, header: JSONObject?, fingerprint: String?) {
                    if (payload.optString("id") != proof.customer) return
                    // A marker without both a header and a fingerprint to verify against counts as
                    // invalid.
                    val invalidMarker = marker != null &&
                        (header == null || fingerprint == null ||
                            !validProjection(marker, payload, header, fingerprint))
                    // The marker's basis lets already-cleared fields match by the hash recorded
                    // when they were cleared, since a nulled value no longer hashes to the target.
                    val projected = project(payload, proof, marker?.optJSONObject("basis"))
                    if (invalidMarker || projected.changed || projected.pending) {
                        pending++
                    } else if (projected.matched) {
                        processed++
                    }
                }
                for (entry in objects(root.optJSONArray(area))) {
                    if (!sameScope(entry.optJSONObject("scope"), scope)) continue
                    val marker = entry.optJSONObject("customerCleanup")
                    if (area == "entries" || area == "archivedEntries") {
                        // Projected entries keep their envelope as originalEnvelope, so either key
                        // is read; entries with neither are ignored.
                        val envelope = entry.optJSONObject("envelope")
                            ?: entry.optJSONObject("originalEnvelope") ?: continue
                        if (envelope.optString("storeName") != "customerWorkspaces") continue
                        if (envelope.optString("recordId") != proof.customer) continue
                        // An entry without any payload cannot be checked and counts as pending.
                        val payload = entry.optJSONObject("retainedProjection")
                            ?: envelope.optJSONObject("payload") ?: run {
                                pending++
                                continue
                            }
                        // Unmarked entries must still match their stored fingerprint and the
                        // payload hash; a mismatch means the payload cannot be tied to the queued
                        // operation, so it counts as pending.
                        if (marker == null) {
                            val fingerprintMatches = hash(envelope) == entry.optString("fingerprint")
                            val payloadMatches = payloadHash(payload) == envelope.optString("payloadHash")
                            if (!fingerprintMatches || !payloadMatches) {
                                pending++
                                continue
                            }
                        }
                        inspect(payload, marker, envelope, entry.optString("fingerprint"))
                    } else {
                        // Result areas hold archived projections, checked against their original
                        // acknowledgement and marker fingerprint, and live acknowledgements whose
                        // currentPayload is inspected with no marker.
                        entry.optJSONObject("retainedProjection")?.let {
                            inspect(
                                it, marker, entry.optJSONObject("originalAcknowledgement"),
                                marker?.optString("originalFingerprint")
                            )
                        }
                        for (ack in objects(entry.optJSONObject("response")
                            ?.optJSONArray("acknowledgements"))
                        ) {
                            ack.optJSONObject("currentPayload")?.let { inspect(it, null, null, null) }
                        }
                    }
                }
                // state is complete only when pendingCount is zero; processedCount can be zero
                // even then, for example when no copy of the customer exists in that area.
                areas.put(JSONObject()
                    .put("area", area)
                    .put("state", if (pending == 0) "complete" else "pending")
                    .put("processedCount", processed)
                    .put("pendingCount", pending)
                    .put("reason", if (pending == 0) JSONObject.NULL else "original_not_confirmed"))
            }
            // The financial inspection adds its own area object after the four queue areas.
            areas.put(PairedCustomerFinancialQueueInspection.inspect(
                root, benefitQueue, guard, scope
            ))
            // An earlier report is matched by scope and requestId; -1 means this request has never
            // been reported.
            val index = previous.indexOfFirst { old ->
                sameScope(old.optJSONObject("report")?.optJSONObject("scope"), scope) &&
                    old.optJSONObject("report")?.optString("requestId") == proof.id
            }
            // core holds only the material fields; revision, observedAt and reportId are added
            // only when core differs from the stored report.
            val core = JSONObject()
                .put("schema", "customer-managed-device-result-v1")
                .put("scope", scope.toJson())
                .put("requestId", proof.id)
                .put("customerId", proof.customer)
                .put("targetHash", guard.getString("targetHash"))
                .put("requestHash", guard.getString("requestHash"))
                .put("receipt", guard.getJSONObject("receipt"))
                .put("bindingHash", guard.getString("bindingHash"))
                .put("source", "android-native")
                .put("areas", areas)
            val old = if (index >= 0) previous[index].getJSONObject("report") else null
            // Every core key is compared canonically with the stored report; extra keys on the old
            // report are ignored. Example: unchanged areas and receipt keep the old report, so its
            // reportId and revision stay stable across calls.
            val sameMaterial = old != null && core.keys().asSequence().all {
                PairedHubProtocol.canonicalJson(core.get(it)) ==
                    PairedHubProtocol.canonicalJson(old.get(it))
            }
            // A new revision is at least now and always above the old one: old revision 500 with
            // now 400 gives 501. reportId hashes the report after revision and observedAt are set.
            val report = if (sameMaterial) old!! else core
                .put("revision", maxOf(now, (old?.optLong("revision") ?: 0L) + 1L))
                .put("observedAt", now)
                .also { it.put("reportId", hash(it)) }
            // A changed report replaces the old wrapper with a new one holding only the report, so
            // any earlier acknowledgement is dropped.
            if (!sameMaterial) {
                if (index >= 0) previous.removeAt(index)
                previous.add(JSONObject().put("report", report))
            } else {
                // An unchanged report already acknowledged under the same reportId is not sent
                // again; an unacknowledged one is returned again.
                val acknowledged = previous[index].optJSONObject("acknowledgement")?.optString("reportId")
                if (acknowledged == report.getString("reportId")) continue
            }
            response.put(report)
        }
        // Written back even when nothing changed, rebuilding the array from the updated list.
        root.put("customerDeviceResults", JSONArray(previous))
        return response
    }

    /**
     * Stores the hub's acknowledgements of earlier device reports on their stored wrappers. With
     * sentReports, each ack must match a report from that batch; without it, it must match a
     * stored report. Acknowledgements from other sources are skipped.
     */
    fun acknowledgeReports(
        root: JSONObject,
        scope: PairedSyncQueueStore.QueueScope,
        acknowledgements: JSONArray,
        sentReports: JSONArray? = null
    ) {
        for (ack in objects(acknowledgements).filter { it.optString("source") == "android-native" }) {
            val stored = objects(root.optJSONArray("customerDeviceResults")).firstOrNull { old ->
                sameScope(old.optJSONObject("report")?.optJSONObject("scope"), scope) &&
                    old.optJSONObject("report")?.optString("reportId") == ack.optString("reportId")
            }
            val report = if (sentReports != null) {
                objects(sentReports).firstOrNull { sent ->
                    sameScope(sent.optJSONObject("scope"), scope) &&
                        sent.optString("reportId") == ack.optString("reportId")
                } ?: throw QueueStoreException("INVALID_ACK")
            } else {
                stored?.getJSONObject("report") ?: throw QueueStoreException("INVALID_ACK")
            }
            // The ack must use the expected schema, name this device, echo the report's requestId,
            // bindingHash and revision, and carry a non-blank receivedAt.
            if (ack.optString("schema") != "customer-managed-device-ack-v1" ||
                ack.optString("deviceId") != scope.deviceId ||
                listOf("requestId", "bindingHash", "revision").any {
                    ack.opt(it) != report.opt(it)
                } || ack.optString("receivedAt").isBlank()
            ) throw QueueStoreException("INVALID_ACK")
            // Only a stored wrapper receives the acknowledgement; an ack matched only in
            // sentReports is validated but leaves root unchanged.
            stored?.put("acknowledgement", copy(ack))
        }
    }

    /**
     * Handles the customer data requests carried in a batch acknowledgement. Each request must be
     * tied to an acknowledged customerWorkspaces operation of this batch for its customer; then
     * its guard is created, retained entries are projected and marked, results are archived, and
     * one cleanup result per request replaces any earlier one.
     */
    fun apply(
        root: JSONObject,
        batch: PairedSyncQueueStore.PendingBatch,
        response: JSONObject,
        now: Long
    ) {
        val requests = objects(response.optJSONArray("customerDataRequests"))
        // Responses without requests leave the queue untouched and skip the version check.
        if (requests.isEmpty()) return
        val scope = PairedSyncQueueStore.QueueScope(
            batch.realmId, batch.deviceId, batch.storeId
        )
        if (response.optInt("contractVersion") != 1 || response.optString("realmId") != scope.realmId) {
            throw QueueStoreException("INVALID_ACK")
        }
        // associateBy keeps the last operation for a repeated operationId; getString throws when
        // an operation has none.
        val byOperation = objects(batch.operations).associateBy { it.getString("operationId") }
        val ack = objects(response.optJSONArray("acknowledgements"))
        val proofs = requests.map { bundle ->
            val proof = proof(bundle, scope)
            // A request counts only when some acknowledgement of this batch lists its requestId,
            // has an accepted status and the operation's payloadHash, and belongs to an in-scope
            // operation on the same customer's workspace.
            val acknowledged = ack.any { acknowledgement ->
                val operation = byOperation[acknowledgement.optString("operationId")]
                val ids = acknowledgement.optJSONArray("customerDataRequestIds") ?: JSONArray()
                operation != null &&
                    operation.optString("realmId") == scope.realmId &&
                    operation.optString("deviceId") == scope.deviceId &&
                    operation.optJSONObject("payload")?.optString("storeId") == scope.storeId &&
                    operation.optString("storeName") == "customerWorkspaces" &&
                    operation.optString("recordId") == proof.customer &&
                    acknowledgement.optString("status") in setOf(
                        "applied", "duplicate", "conflict", "redacted_by_customer_request"
                    ) &&
                    acknowledgement.optString("payloadHash") == operation.optString("payloadHash") &&
                    (0 until ids.length()).any { ids.optString(it) == proof.id }
            }
            if (!acknowledged) throw QueueStoreException("INVALID_ACK")
            proof
        }
        // Two bundles sharing a requestId reject the whole response.
        if (proofs.map { it.id }.toSet().size != proofs.size) {
            throw QueueStoreException("INVALID_ACK")
        }
        for (proof in proofs) {
            // An earlier result for the same request must carry the same target and request
            // hashes, so a changed request cannot reuse an id.
            val prior = objects(root.optJSONArray("customerCleanupResults"))
                .firstOrNull { sameScope(it.optJSONObject("scope"), scope) && it.optString("requestId") == proof.id }
            if (
                prior != null && (
                    prior.optString("targetHash") != proof.request.optString("targetHash") ||
                        prior.optString("requestHash") != proof.request.optString("requestHash")
                    )
            ) {
                throw QueueStoreException("INVALID_ACK")
            }
            // The result starts as partial, not fully cleaned and unverified; this method and
            // cleanResults only append items and never revise these state fields.
            val result = JSONObject()
                .put("schema", SCHEMA)
                .put("scope", scope.toJson())
                .put("requestId", proof.id)
                .put("customerId", proof.customer)
                .put("targetHash", proof.request.getString("targetHash"))
                .put("requestHash", proof.request.getString("requestHash"))
                .put("state", "partial")
                .put("allCopiesCleaned", false)
                .put("indexedDbState", "unverified")
                .put("items", JSONArray())
                .put("checkedAt", now)
            val guard = guard(root, proof)
            // Projection uses the guard's merged targets, so processed targets from earlier
            // bundles of the same request are cleaned too.
            val effectiveProof = proof.copy(targets = objects(guard.optJSONArray("targets")))
            // Map of operationId to confirmed payloadHash, built from in-scope stored results and
            // then this response.
            val known = knownOperations(root, response, scope)
            for (area in listOf("entries", "archivedEntries")) for (entry in objects(root.optJSONArray(area))) {
                if (!sameScope(entry.optJSONObject("scope"), scope)) continue
                val envelope = entry.optJSONObject("envelope") ?: entry.optJSONObject("originalEnvelope") ?: continue
                if (envelope.optString("storeName") != "customerWorkspaces") continue
                if (envelope.optString("recordId") != proof.customer) continue
                // retainedProjection wins over the envelope payload, so an already projected entry
                // is projected again from its cleaned form.
                val payload = entry.optJSONObject("retainedProjection") ?: envelope.optJSONObject("payload") ?: continue
                val operationId = entry.optString("operationId")
                // A projected entry no longer carries its original payload, so its
                // cleanup marker is verified instead of the original hashes.
                val acceptedProjectionHeader = entry.optJSONObject("customerCleanup")
                // The envelope must belong to this entry and scope; unmarked entries must also
                // still match their fingerprint and payload hash.
                val originalContent = envelope.optString("operationId") == operationId &&
                    envelope.optString("realmId") == scope.realmId &&
                    envelope.optString("deviceId") == scope.deviceId &&
                    (
                        acceptedProjectionHeader != null ||
                            (
                                hash(envelope) == entry.optString("fingerprint") &&
                                    payloadHash(payload) == envelope.optString("payloadHash")
                            )
                    )
                if (!originalContent) {
                    item(result, area, operationId, "pending", "source_mismatch"); continue
                }
                // A marked entry must still match its marker, or it is reported pending instead of
                // being projected.
                if (acceptedProjectionHeader != null &&
                    !validProjection(
                        acceptedProjectionHeader, payload, envelope,
                        entry.optString("fingerprint")
                    )
                ) {
                    item(result, area, operationId, "pending", "source_mismatch"); continue
                }
                // An unmarked entry needs the hub to have confirmed its exact payloadHash; until
                // then the stored copy is not known to match and the entry stays pending.
                val original = known[operationId]
                if (original != envelope.optString("payloadHash") &&
                    entry.optJSONObject("customerCleanup") == null
                ) {
                    item(result, area, operationId, "pending", "original_not_confirmed"); continue
                }
                val projection = project(
                    payload, effectiveProof, acceptedProjectionHeader?.optJSONObject("basis")
                )
                // Only a projection that nulled something rewrites the entry: the envelope minus
                // payload becomes originalEnvelope, the cleaned payload becomes
                // retainedProjection, and the entry is held as review_required with no retry time.
                if (projection.changed) {
                    val geometryEnvelope = copy(envelope)
                    geometryEnvelope.remove("payload")
                    // Read before the envelope is removed; the entry keeps this fingerprint, so
                    // later marker checks compare it with the marker's originalFingerprint.
                    val originalEnvelopeFingerprint = entry.getString("fingerprint")
                    entry.remove("envelope")
                    entry.put("originalEnvelope", geometryEnvelope)
                        .put("retainedProjection", projection.value)
                        .put("state", "review_required")
                        .put("lastErrorCode", "CUSTOMER_DATA_REQUEST_CLEANUP_PENDING")
                        .put("nextAttemptAt", JSONObject.NULL)
                    // The header hash covers the payload-less envelope, the same object later
                    // passed to validProjection as originalEnvelope.
                    entry.put("customerCleanup", marker(
                        proof, originalEnvelopeFingerprint, projection, geometryEnvelope
                    ))
                    // Recording the operation on the guard makes rejectReintroduced refuse its
                    // operationId from then on; an id already listed is not added twice.
                    val guardOperations = guard.getJSONArray("operations")
                    if (objects(guardOperations).none { it.optString("operationId") == operationId }) {
                        guardOperations.put(JSONObject()
                            .put("operationId", operationId)
                            .put("fingerprint", originalEnvelopeFingerprint)
                            .put("payloadHash", envelope.getString("payloadHash")))
                    }
                }
                // Every entry is itemised even when unchanged: pending, applied when a hash
                // matched, otherwise unaffected.
                val itemState = projectionState(projection)
                val reason = if (projection.pending) "source_mismatch" else null
                item(result, area, operationId, itemState, reason)
            }
            // Results are cleaned after entries, so their items follow the entry items in the same
            // report.
            cleanResults(root, effectiveProof, result, now)
            // Replace any earlier result for the same request.
            root.put("customerCleanupResults", JSONArray(objects(root.optJSONArray("customerCleanupResults"))
                .filterNot {
                    sameScope(it.optJSONObject("scope"), scope) && it.optString("requestId") == proof.id
                })
                .put(result))
        }
    }

    /**
     * Validates one request bundle against the scope and recomputes its target and request hashes;
     * any mismatch throws INVALID_ACK. Returns a Proof restricted to the targets the hub reported
     * as processed.
     */
    private fun proof(bundle: JSONObject, scope: PairedSyncQueueStore.QueueScope): Proof {
        val request = bundle.optJSONObject("request") ?: throw QueueStoreException("INVALID_ACK")
        val receipt = bundle.optJSONObject("receipt") ?: throw QueueStoreException("INVALID_ACK")
        val summary = receipt.optJSONObject("summary") ?: throw QueueStoreException("INVALID_ACK")
        val requestId = request.optString("requestId")
        val customerId = request.optString("customerId")
        val targets = objects(request.optJSONArray("targets"))
        val processedTargets = objects(summary.optJSONArray("processedTargets"))
        val pendingTargets = objects(summary.optJSONArray("pendingTargets"))
        val requestedBy = request.optJSONObject("requestedBy") ?: throw QueueStoreException("INVALID_ACK")
        // Bundle, request, requester, receipt and summary must agree on realm, store, customer and
        // targetHash; only a director may request, with 1 to 2000 targets. A processed receipt
        // needs no pending targets, a partial one needs some, and the summary counts must equal
        // the list sizes.
        if (
            bundle.optString("schema") != "customer-data-request-sync-v1" ||
            bundle.optString("realmId") != scope.realmId ||
            bundle.optString("storeId") != scope.storeId || bundle.optString("customerId") != customerId ||
            customerId.isBlank() || requestId.isBlank() ||
            request.optString("kind") !in setOf("health_record_delete", "general_information_delete") ||
            request.optString("storeId") != scope.storeId ||
            requestedBy.optString("storeId") != scope.storeId ||
            requestedBy.optString("actorId").isBlank() || requestedBy.optString("role") != "director" ||
            request.optString("deviceId").isBlank() ||
            targets.isEmpty() || targets.size > 2000 ||
            listOf(receipt, summary).any {
                it.optString("requestId") != requestId ||
                    it.optString("storeId") != scope.storeId ||
                    it.optString("customerId") != customerId ||
                    it.optString("targetHash") != request.optString("targetHash")
            } ||
            receipt.optString("status") !in setOf("processed", "partial") ||
            summary.optString("state") != receipt.optString("status") ||
            receipt.optLong("recordRevision") < 1L || receipt.optLong("serverSeq") < 1L ||
            !digest.matches(receipt.optString("payloadHash")) ||
            receipt.optString("operationId").isBlank() ||
            receipt.optString("processedAtHub").isBlank() ||
            summary.optInt("processedCount", -1) != processedTargets.size ||
            summary.optInt("pendingCount", -1) != pendingTargets.size ||
            (receipt.optString("status") == "processed") != pendingTargets.isEmpty()
        ) throw QueueStoreException("INVALID_ACK")
        // Request targets and receipt targets (processed plus pending) must form the same set with
        // no duplicates, so each target is accounted for exactly once.
        val requestKeys = targets.map { targetKey(it) }
        val receiptKeys = (processedTargets + pendingTargets).map { targetKey(it) }
        if (
            requestKeys.size != requestKeys.toSet().size ||
            receiptKeys.size != receiptKeys.toSet().size ||
            requestKeys.toSet() != receiptKeys.toSet()
        ) throw QueueStoreException("INVALID_ACK")
        // Each target must name this customer, carry a digest hash, and name this store whenever
        // it names a store at all.
        if (targets.any {
            it.optString("customerId") != customerId || !digest.matches(it.optString("hash")) ||
                (it.has("storeId") && !it.isNull("storeId") && it.optString("storeId") != scope.storeId)
        }) throw QueueStoreException("INVALID_ACK")
        // General deletes need a scope of all_general or a non-empty, duplicate-free list of
        // general fields, and every target must be a generalField target inside that selection;
        // customers targets must also be the customer's own record.
        if (request.optString("kind") == "general_information_delete") {
            val requestScope = request.optJSONObject("scope") ?: throw QueueStoreException("INVALID_ACK")
            val selected = when (requestScope.optString("kind")) {
                "all_general" -> generalFields
                "selected_general" -> requestScope.optJSONArray("fields").let { fields ->
                    val names = (0 until (fields?.length() ?: 0)).map { fields!!.optString(it) }
                    if (
                        names.isEmpty() || names.toSet().size != names.size ||
                        names.any { it !in generalFields }
                    ) throw QueueStoreException("INVALID_ACK")
                    names.toSet()
                }
                else -> throw QueueStoreException("INVALID_ACK")
            }
            // Example: with selected fields [phone], an intakes target on form.phone passes, while
            // one on form.name or on a memo field fails.
            if (targets.any {
                it.optString("kind") != "generalField" ||
                    generalField(it.optString("storeName"), it.optString("field")) !in selected ||
                    (it.optString("storeName") == "customers" && it.optString("recordId") != customerId)
            }) throw QueueStoreException("INVALID_ACK")
        } else if (targets.any {
            // Health record deletes may not touch general fields, whether the target is marked
            // generalField or merely addresses one by store and field.
            it.optString("kind") == "generalField" ||
                generalField(it.optString("storeName"), it.optString("field")) != null
        }) {
            throw QueueStoreException("INVALID_ACK")
        }
        // Both hashes are rebuilt from the request itself; scope is required here, so a request
        // without one fails.
        val targetHash = hash(JSONObject()
            .put("version", 1).put("storeId", scope.storeId).put("customerId", customerId)
            .put("scope", request.optJSONObject("scope") ?: throw QueueStoreException("INVALID_ACK"))
            .put("targets", request.getJSONArray("targets")))
        // requestHash also binds the requester's actorId and the originating deviceId, on top of
        // targetHash.
        val requestHash = hash(JSONObject()
            .put("version", 1).put("requestId", requestId)
            .put("schema", "customer-data-request-v1")
            .put("kind", request.getString("kind")).put("storeId", scope.storeId)
            .put("customerId", customerId).put("scope", request.getJSONObject("scope"))
            .put("targets", request.getJSONArray("targets")).put("targetHash", targetHash)
            .put("actorId", requestedBy.getString("actorId")).put("deviceId", request.getString("deviceId")))
        if (targetHash != request.optString("targetHash") ||
            requestHash != request.optString("requestHash")
        ) throw QueueStoreException("INVALID_ACK")
        // Without managedSalesCopies no sales selections are recorded; with it, the key must be an
        // object matching the rebuilt authority.
        val managedSalesTargets = if (bundle.has("managedSalesCopies")) {
            val copies = bundle.optJSONObject("managedSalesCopies")
                ?: throw QueueStoreException("INVALID_ACK")
            // Sales memo targets with a safe integral revision must match the
            // bundle's managed-copies authority exactly.
            val salesStoreFields = mapOf(
                "salesLedgerEntries" to setOf("note", "reasonNote"),
                "salesProposals" to setOf("decisionReason")
            )
            val expectedTargets = targets.filter { target ->
                val store = target.optString("storeName")
                val expectedFields = salesStoreFields[store].orEmpty()
                // revision must be a positive whole number within the limit; 2.5 fails because it
                // differs from its Long conversion, and a string revision fails the Number check.
                val revision = target.opt("revision")
                return@filter target.optString("kind") == "memoField" &&
                    target.optString("field") in expectedFields &&
                    revision is Number &&
                    revision.toDouble().let { value ->
                        value.isFinite() && value > 0 &&
                            value <= 9007199254740991.0 && value == revision.toLong().toDouble()
                    }
            }.map { target ->
                if (target.optString("recordId").isBlank()) throw QueueStoreException("INVALID_ACK")
                JSONObject()
                    .put("storeName", target.getString("storeName"))
                    .put("recordId", target.getString("recordId"))
                    .put("field", target.getString("field"))
                    .put("revision", target.get("revision"))
                    .put("hash", target.getString("hash"))
            }
            // The authority is rebuilt locally and compared canonically, so key order is
            // irrelevant but any extra, missing or differing key fails; an empty selection fails
            // too.
            val authority = JSONObject()
                .put("schema", "customer-sales-managed-copies-v1")
                .put("evidenceSource", "pc-request-manifest")
                .put("managedCopiesOnly", true)
                .put("requestId", requestId)
                .put("requestHash", request.getString("requestHash"))
                .put("targetHash", request.getString("targetHash"))
                .put("targets", JSONArray(expectedTargets))
            if (expectedTargets.isEmpty() || PairedHubProtocol.canonicalJson(copies) !=
                PairedHubProtocol.canonicalJson(authority)
            ) throw QueueStoreException("INVALID_ACK")
            expectedTargets
        } else emptyList()
        // Pending targets are left out of the Proof, so only hub-processed fields are cleaned on
        // the device.
        val processedKeys = processedTargets.map { targetKey(it) }.toSet()
        return Proof(request, targets.filter { targetKey(it) in processedKeys }, scope, receipt, managedSalesTargets)
    }

    /**
     * Finds or creates the guard for this request in scope, refusing an existing one whose
     * customer or hashes differ, and merges the proof's targets keyed by targetKey so repeat calls
     * do not duplicate them.
     */
    private fun guard(root: JSONObject, proof: Proof): JSONObject {
        val array = root.optJSONArray("customerCleanupGuards") ?: JSONArray().also { root.put("customerCleanupGuards", it) }
        val existing = objects(array).firstOrNull {
            sameScope(it.optJSONObject("scope"), proof.scope) && it.optString("requestId") == proof.id
        }
        if (
            existing != null && (
                existing.optString("customerId") != proof.customer ||
                    existing.optString("targetHash") != proof.request.optString("targetHash") ||
                    existing.optString("requestHash") != proof.request.optString("requestHash")
                )
        ) throw QueueStoreException("INVALID_ACK")
        val result = existing ?: JSONObject()
            .put("scope", proof.scope.toJson()).put("requestId", proof.id)
            .put("customerId", proof.customer)
            .put("targetHash", proof.request.getString("targetHash"))
            .put("requestHash", proof.request.getString("requestHash"))
            .put("operations", JSONArray()).also { array.put(it) }
        // Sales selections are replaced only when this proof carries some; otherwise earlier
        // selections stay.
        if (proof.managedSalesTargets.isNotEmpty()) {
            result.put("managedSalesSelections", JSONArray(proof.managedSalesTargets))
        }
        val targets = objects(result.optJSONArray("targets")).associateBy { targetKey(it) }.toMutableMap()
        // A target without a field is stored with a JSON null field, matching targetKey's
        // treatment.
        proof.targets.forEach { target ->
            targets[targetKey(target)] = JSONObject()
                .put("storeName", target.getString("storeName"))
                .put("recordId", target.getString("recordId"))
                .put("field", target.opt("field") ?: JSONObject.NULL)
                .put("hash", target.getString("hash"))
        }
        result.put("targets", JSONArray(targets.values.toList()))
        return result
    }

    /**
     * Walks both result areas for this scope. Archived projections are checked and re-projected;
     * live acknowledgements whose currentPayload still holds targeted data move into new archive
     * records, and their result keeps only the remaining acknowledgements or is dropped when none
     * remain.
     */
    private fun cleanResults(root: JSONObject, proof: Proof, report: JSONObject, now: Long) {
        val newArchives = mutableListOf<JSONObject>()
        for (area in listOf("results", "archivedResults")) {
            val retained = JSONArray()
            for (result in objects(root.optJSONArray(area))) {
                if (!sameScope(result.optJSONObject("scope"), proof.scope)) {
                    retained.put(result); continue
                }
                val current = result.optJSONObject("customerCleanup")
                val currentPayload = result.optJSONObject("retainedProjection")
                val currentAck = result.optJSONObject("originalAcknowledgement")
                // Archived projections for this customer must still match their marker before
                // being projected again; those for other customers pass through. All are kept.
                if (current != null && currentPayload != null && currentAck != null) {
                    if (currentPayload.optString("id") == proof.customer) {
                        val fingerprint = current.optString("originalFingerprint")
                        if (!validProjection(current, currentPayload, currentAck, fingerprint)) {
                            item(report, area, currentAck.optString("operationId"), "pending", "source_mismatch")
                        } else {
                            val projection = project(currentPayload, proof, current.optJSONObject("basis"))
                            if (projection.changed) {
                                result.put("retainedProjection", projection.value)
                                result.put("customerCleanup", marker(
                                    proof, current.getString("originalFingerprint"), projection, currentAck
                                ))
                            }
                            item(
                                report, area, currentAck.optString("operationId"),
                                projectionState(projection),
                                if (projection.pending) "source_mismatch" else null
                            )
                        }
                    }
                    // An archived projection never loses its record here, only its content.
                    retained.put(result); continue
                }
                val body = result.optJSONObject("response")
                if (body == null) {
                    retained.put(result); continue
                }
                val currentAcknowledgements = objects(body.optJSONArray("acknowledgements"))
                val remainingAcknowledgements = JSONArray()
                val archivedOperations = mutableSetOf<String>()
                for (acknowledgement in currentAcknowledgements) {
                    val payload = acknowledgement.optJSONObject("currentPayload")
                    // Acknowledgements without a payload or for another customer stay unchanged
                    // and add no item.
                    if (payload == null || payload.optString("id") != proof.customer) {
                        remainingAcknowledgements.put(acknowledgement); continue
                    }
                    // Optional keys on the acknowledgement must agree with the request when
                    // present; a mismatch keeps it in place and reports it pending.
                    val metadataMatches = body.optInt("contractVersion") == 1 &&
                        body.optString("realmId") == proof.scope.realmId &&
                        (!acknowledgement.has("recordId") || acknowledgement.optString("recordId") == proof.customer) &&
                        (!acknowledgement.has("storeName") || acknowledgement.optString("storeName") == "customerWorkspaces") &&
                        (!acknowledgement.has("storeId") || acknowledgement.optString("storeId") == proof.scope.storeId) &&
                        (!acknowledgement.has("realmId") || acknowledgement.optString("realmId") == proof.scope.realmId) &&
                        (!acknowledgement.has("currentPayloadHash") ||
                            acknowledgement.optString("currentPayloadHash") == payloadHash(payload))
                    if (!metadataMatches) {
                        remainingAcknowledgements.put(acknowledgement)
                        item(report, area, acknowledgement.optString("operationId"), "pending", "source_mismatch")
                        continue
                    }
                    // No basis: the live payload must match target hashes as it stands.
                    val projection = project(payload, proof, null)
                    // Nothing to null keeps the acknowledgement in place; it is itemised only when
                    // pending, so unaffected copies add no item.
                    if (!projection.changed) {
                        remainingAcknowledgements.put(acknowledgement)
                        if (projection.pending) {
                            item(report, area, acknowledgement.optString("operationId"), "pending", "source_mismatch")
                        }
                        continue
                    }
                    // The archived header is the acknowledgement without its payload, while the
                    // marker's fingerprint is the hash of the full acknowledgement.
                    val original = copy(acknowledgement)
                    original.remove("currentPayload")
                    // The operation goes onto the guard with an acknowledgement hash instead of a
                    // fingerprint; an id already listed is not added again.
                    val guard = guard(root, proof)
                    val operations = guard.getJSONArray("operations")
                    if (objects(operations).none { it.optString("operationId") == acknowledgement.optString("operationId") }) {
                        operations.put(JSONObject()
                            .put("operationId", acknowledgement.getString("operationId"))
                            .put("acknowledgementHash", hash(acknowledgement))
                            .put("payloadHash", acknowledgement.optString("payloadHash")))
                    }
                    // Each archive record covers one acknowledgement and keeps the source response
                    // fingerprint, computed from the body when the result has none.
                    newArchives.add(
                        JSONObject()
                            .put("scope", result.getJSONObject("scope"))
                            .put("receiptId", result.getString("receiptId"))
                            .put("operationIds", JSONArray().put(acknowledgement.getString("operationId")))
                            .put("authority", if (result.has("authority")) result.get("authority") else JSONObject.NULL)
                            .put("originalAcknowledgement", original)
                            .put("retainedProjection", projection.value)
                            .put("sourceResponseFingerprint", result.optString("sourceResponseFingerprint").ifBlank { hash(body) })
                            .put("customerCleanup", marker(
                                proof, hash(acknowledgement), projection, original
                            ))
                            .put("archivedAt", now)
                            .put("archiveReason", "CUSTOMER_DATA_REQUEST")
                    )
                    archivedOperations.add(acknowledgement.getString("operationId"))
                    item(report, area, acknowledgement.getString("operationId"),
                        if (projection.pending) "pending" else "applied", null
                    )
                }
                // A result with nothing archived is kept as is; a result whose acknowledgements
                // were all archived is dropped; otherwise a copy keeps the remaining ones and
                // their ids.
                if (archivedOperations.isEmpty()) {
                    retained.put(result)
                } else if (remainingAcknowledgements.length() > 0) {
                    val replacement = copy(result)
                    val nextBody = copy(body).put("acknowledgements", remainingAcknowledgements)
                    replacement.put("response", nextBody)
                        .put("operationIds", JSONArray(objects(remainingAcknowledgements).map { it.getString("operationId") }))
                        .put("sourceResponseFingerprint", result.optString("sourceResponseFingerprint").ifBlank { hash(body) })
                    retained.put(replacement)
                }
            }
            root.put(area, retained)
        }
        // New archives are appended after both areas are rewritten, so they are not scanned again
        // in this call.
        val archive = root.optJSONArray("archivedResults") ?: JSONArray().also { root.put("archivedResults", it) }
        newArchives.forEach { archive.put(it) }
    }

    /**
     * Copies the payload and, for each target, finds its row, checks ownership and the target
     * hash, then nulls the targeted keys in the copy. The input payload and basis are left
     * unmodified.
     */
    private fun project(payload: JSONObject, proof: Proof, basis: JSONObject?): Projection {
        val value = copy(payload)
        val sourceBasis = basis?.let(PairedCustomerQueueCleanup::copy) ?: JSONObject()
        var changed = false
        var pending = false
        var matchedManifest = false
        // A change is counted only when a non-null value is replaced, so projecting an already
        // cleaned payload reports changed false.
        fun clearKey(target: JSONObject, key: String) {
            if (target.has(key) && !target.isNull(key)) {
                target.put(key, JSONObject.NULL)
                changed = true
            }
        }
        // A payload for another customer or store comes back unchanged but pending; customerId
        // defaults to the expected customer when absent.
        if (
            payload.optString("id") != proof.customer ||
            payload.optString("customerId", proof.customer) != proof.customer ||
            payload.optString("storeId") != proof.scope.storeId
        ) return Projection(value, sourceBasis, false, pending = true)
        for (target in proof.targets) {
            val store = target.optString("storeName")
            val recordId = target.optString("recordId")
            // A missing or null field marks a whole-record target.
            val field = if (target.isNull("field") || !target.has("field")) null else target.optString("field")
            val general = generalField(store, field)
            // customers targets address the single customer object; other stores look up rows by
            // id in the payload's array.
            val rows = if (store == "customers") {
                listOfNotNull(value.optJSONObject("customer"))
            } else objects(value.optJSONArray(store))
            val row = rows.firstOrNull { it.optString("id") == recordId }
            // A target whose row is absent contributes nothing: neither pending nor matched.
            if (row == null) continue
            // The row must still belong to the requested customer and store.
            if (
                row.optString("customerId", if (store == "customers") recordId else "") != proof.customer ||
                row.optString("storeId", proof.scope.storeId) != proof.scope.storeId
            ) {
                pending = true
                continue
            }
            val memoTextFields = memoFields[store] ?: emptySet()
            // Only whole-record stores, general fields and known memo fields can be cleaned.
            if ((field == null && store !in wholeStores) ||
                (field != null && general == null && field !in memoTextFields)
            ) {
                pending = true
                continue
            }
            var actualHash: String
            val slot = slot(store, recordId, field)
            // Events for a shared note get storeId defaulted and are sorted canonically, so their
            // order in the payload does not change the hash.
            val relatedSharedNoteEvents = if (store == "sharedNotes") {
                objects(value.optJSONArray("sharedNoteEvents"))
                    .filter { it.optString("noteId") == recordId }
                    .map { event ->
                        copy(event).also { normalized ->
                            if (!normalized.has("storeId") || normalized.isNull("storeId")) {
                                normalized.put("storeId", proof.scope.storeId)
                            }
                        }
                    }.sortedBy { PairedHubProtocol.canonicalJson(it) }
            } else emptyList()
            val normalizedRow = copy(row)
            // Rows without their own storeId are hashed with the scope's store.
            if (store != "customers" &&
                (
                    !normalizedRow.has("storeId") ||
                        normalizedRow.isNull("storeId")
                    )
            ) {
                normalizedRow.put("storeId", proof.scope.storeId)
            }
            // Whole records hash the store and normalized row; field targets hash store, id,
            // field, value, revision (0 when absent) and related events. Example: a customers
            // phone target hashes the generalValue object holding phone and phoneNormalized.
            actualHash = if (field == null) {
                hash(JSONObject()
                    .put("storeName", store)
                    .put("record", normalizedRow))
            } else hash(JSONObject()
                .put("storeName", store).put("recordId", recordId).put("field", field)
                .put("value", if (general == null) {
                    normalizedRow.opt(field) ?: JSONObject.NULL
                } else {
                    generalValue(normalizedRow, store, general)
                })
                .put("revision", normalizedRow.opt("revision") ?: 0)
                .put("relatedEvents", JSONArray(relatedSharedNoteEvents)))
            // A target matches either the current value or the hash kept in the basis from when
            // the field was first cleaned, because a nulled value hashes differently.
            val snapshotMatches =
                target.optString("hash") == actualHash ||
                    target.optString("hash") == sourceBasis.optString(slot)
            if (snapshotMatches) {
                // The matched hash is stored under the slot so later projections of the cleaned
                // copy still match.
                matchedManifest = true
                sourceBasis.put(slot, target.getString("hash"))
            }
            if (!snapshotMatches) {
                pending = true
                continue
            }
            if (field != null) {
                if (general != null) {
                    // Intake general fields clear the form field and the answers of every
                    // consultation question linked to it.
                    if (store == "intakes") {
                        row.optJSONObject("form")?.let { form ->
                            clearKey(form, general)
                            val questions = form.optJSONObject("consultationSnapshot")
                                ?.optJSONArray("questions")
                            if (questions != null) {
                                for (i in 0 until questions.length()) {
                                    val question = questions.optJSONObject(i) ?: continue
                                    if (question.optString("field") == general) {
                                        clearKey(question, "answer")
                                        clearKey(question, "answerLabels")
                                    }
                                }
                            }
                        }
                    } else {
                        clearKey(row, general)
                        if (general == "phone") clearKey(row, "phoneNormalized")
                        if (general == "birth") clearKey(row, "age")
                    }
                } else clearKey(row, field)
                // Clearing a shared note field also clears text and snapshots on all its events;
                // an event with a malformed requestFingerprint marks the projection pending.
                if (store == "sharedNotes") {
                    for (event in objects(value.optJSONArray("sharedNoteEvents"))
                        .filter { it.optString("noteId") == recordId }
                    ) {
                        clearKey(event, "text")
                        clearKey(event, "textSnapshot")
                        clearKey(event, "categorySnapshot")
                        val fingerprint = event.opt("requestFingerprint")
                        if (fingerprint is String && !digest.matches(fingerprint)) {
                            pending = true
                        }
                    }
                }
            } else when (store) {
                "careRecords" -> {
                    // Whole-record targets null each store's fixed key set; care records also lose
                    // the text of their voice summary refs.
                    for (key in careFields) clearKey(row, key)
                    objects(row.optJSONArray("voiceSummaryRefs")).forEach { clearKey(it, "text") }
                }
                "visits" -> { clearKey(row, "goals"); clearKey(row, "concerns"); clearKey(row, "memo") }
                "returnCheckIns" -> for (key in returnFields) clearKey(row, key)
                "chartSessions" -> {
                    clearKey(row, "assessment")
                    row.optJSONObject("payload")?.let { payload ->
                        for (key in chartFields) clearKey(payload, key)
                        payload.optJSONObject("document")?.let { document ->
                            clearKey(document, "blocks"); clearKey(document, "originals")
                        }
                    }
                }
                "intakes" -> row.optJSONObject("form")?.let { form ->
                    for (key in intakeFields) clearKey(form, key)
                }
            }
            // A row whose requestFingerprint is a string but not a digest keeps the projection
            // pending.
            if (row.opt("requestFingerprint") is String &&
                !digest.matches(row.optString("requestFingerprint"))
            ) pending = true
        }
        return Projection(value, sourceBasis, changed, pending, matchedManifest)
    }

    /**
     * Records how a copy was cleaned: the original fingerprint, the basis of matched hashes, and
     * hashes of the cleaned payload and the payload-less header. validProjection requires
     * replayAllowed to be false.
     */
    private fun marker(
        proof: Proof,
        originalFingerprint: String,
        projection: Projection,
        original: JSONObject
    ): JSONObject {
        return JSONObject()
            .put("schema", SCHEMA)
            .put("requestId", proof.id)
            .put("targetHash", proof.request.getString("targetHash"))
            .put("originalFingerprint", originalFingerprint)
            .put("basis", projection.basis)
            .put("replayAllowed", false)
            .put("projectionHash", hash(projection.value))
            .put("headerHash", hash(original))
    }

    /**
     * Accepts a marker only if the payload and header still hash to the recorded values and the
     * fingerprint matches, so any later edit to either invalidates it.
     */
    private fun validProjection(
        marker: JSONObject,
        payload: JSONObject,
        header: JSONObject,
        originalFingerprint: String
    ): Boolean = marker.optString("schema") == SCHEMA &&
        marker.opt("replayAllowed") == false &&
        marker.optString("originalFingerprint") == originalFingerprint &&
        marker.optString("projectionHash") == hash(payload) &&
        marker.optString("headerHash") == hash(header)

    /**
     * pending takes precedence over matched, so a projection with both reports pending.
     */
    private fun projectionState(projection: Projection): String = when {
        projection.pending -> "pending"
        projection.matched -> "applied"
        else -> "unaffected"
    }

    /**
     * Appends one item to report.items; getJSONArray throws if the report has no items array.
     */
    private fun item(report: JSONObject, area: String, operationId: String, state: String, reason: String?) {
        report.getJSONArray("items").put(JSONObject()
            .put("area", area).put("id", operationId).put("state", state)
            .put("reason", reason ?: JSONObject.NULL))
    }

    /**
     * Later sources overwrite earlier ones for the same operationId, with this response applied
     * last.
     */
    private fun knownOperations(root: JSONObject, response: JSONObject, scope: PairedSyncQueueStore.QueueScope): Map<String, String> {
        val result = linkedMapOf<String, String>()
        for (area in listOf("results", "archivedResults")) for (entry in objects(root.optJSONArray(area))) {
            if (sameScope(entry.optJSONObject("scope"), scope)) entry.optJSONObject("response")?.let { addKnownOperations(scope, result, it) }
        }
        addKnownOperations(scope, result, response)
        return result
    }

    private fun addKnownOperations(scope: PairedSyncQueueStore.QueueScope, result: MutableMap<String, String>, response: JSONObject) {
        // Unlike apply's acknowledgement check, conflict status does not confirm a payload here,
        // and the payloadHash must have digest format.
        if (response.optInt("contractVersion") != 1 || response.optString("realmId") != scope.realmId) return
        for (acknowledgement in objects(response.optJSONArray("acknowledgements"))) {
            val hashValue = acknowledgement.optString("payloadHash")
            if (digest.matches(hashValue) &&
                acknowledgement.optString("status") in setOf("applied", "duplicate", "redacted_by_customer_request")
            ) {
                result[acknowledgement.optString("operationId")] = acknowledgement.getString("payloadHash")
            }
        }
    }

    /**
     * Hash of a fixed upsert wrapper around the payload; compared with the payloadHash on
     * envelopes and acknowledgements.
     */
    private fun payloadHash(payload: JSONObject): String = hash(JSONObject()
        .put("storeName", "customerWorkspaces")
        .put("recordId", payload.optString("id"))
        .put("operation", "upsert")
        .put("tombstone", false)
        .put("payload", payload))

    /**
     * Identity of a target as canonical [store, recordId, field, hash]; a missing field becomes
     * null.
     */
    private fun targetKey(value: JSONObject): String = PairedHubProtocol.canonicalJson(
        JSONArray().put(value.optString("storeName")).put(value.optString("recordId"))
            .put(value.opt("field") ?: JSONObject.NULL)
            .put(value.optString("hash"))
    )

    /**
     * Like targetKey without the hash, so a basis entry keeps the same slot when the recorded hash
     * differs.
     */
    private fun slot(store: String, recordId: String, field: String?): String =
        PairedHubProtocol.canonicalJson(JSONArray().put(store).put(recordId).put(field ?: JSONObject.NULL))

    /**
     * A missing scope object never matches; all three ids must be equal.
     */
    private fun sameScope(value: JSONObject?, scope: PairedSyncQueueStore.QueueScope): Boolean = value != null &&
        value.optString("realmId") == scope.realmId && value.optString("storeId") == scope.storeId &&
        value.optString("deviceId") == scope.deviceId

    /**
     * A null array reads as empty; any non-object element throws INVALID_ACK, even for locally
     * stored arrays.
     */
    private fun objects(value: JSONArray?): List<JSONObject> = if (value == null) emptyList()
        else (0 until value.length()).map { value.optJSONObject(it) ?: throw QueueStoreException("INVALID_ACK") }

    /**
     * Deep copy through canonical text, so nested objects are not shared with the source.
     */
    private fun copy(value: JSONObject): JSONObject = JSONObject(PairedHubProtocol.canonicalJson(value))

    /**
     * Digest of the canonical UTF-8 text, so key order does not affect the result.
     */
    private fun hash(value: Any): String =
        "sha256:${PairedHubProtocol.sha256Base64Url(PairedHubProtocol.canonicalJson(value).toByteArray(Charsets.UTF_8))}"
}
