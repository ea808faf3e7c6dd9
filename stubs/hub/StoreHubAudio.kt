// Part of the store hub stand-in (StoreHub.kt): the consultation recording endpoints. Uploaded audio,
// receipts, segment revisions, the retention policy and delete previews are kept in memory.
package kr.co.branonia.charting.demo.hub

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** What the hub holds of the recordings; read it in tests through [StoreHub.audio]. */
class HubAudio internal constructor(private val hub: StoreHub) {
    class Segment(
        val segmentId: String,
        val recordingId: String,
        val deviceId: String,
        val byteLength: Long,
        val contentHash: String,
        val chunkSize: Int,
    ) {
        val data = ByteArrayOutputStream()
        var nextChunkIndex = 0
        var receipt: JSONObject? = null
        var revision = 1
        var deletedAt: String? = null

        /** The fields the device merges, with their hub values. */
        val fields: JSONObject = JSONObject()
            .put("processingState", "engine_required")
            .put("rawTranscript", JSONObject.NULL)
            .put("summaryDraft", JSONObject.NULL)
            .put("confirmedSummaryId", JSONObject.NULL)
            .put("confirmedAt", JSONObject.NULL)
            .put("confirmedActorId", JSONObject.NULL)
            .put("appliedRecordId", JSONObject.NULL)
            .put("appliedAt", JSONObject.NULL)
            .put("appliedReceiptId", JSONObject.NULL)
        var protected = false
    }

    class Recording(val recordingId: String, val actorId: String, var scope: JSONObject)

    private class Preview(
        val previewId: String,
        val deviceId: String,
        val actorId: String,
        val targets: JSONArray,
        val reason: String,
        val mode: String,
        val expiresAt: Instant,
        var applied: JSONObject? = null,
    )

    private val random = SecureRandom()
    val segments = LinkedHashMap<String, Segment>()
    val recordings = HashMap<String, Recording>()
    private val bindings = HashMap<String, JSONObject>()
    private val operations = HashMap<String, JSONObject>()
    private val previews = HashMap<String, Preview>()
    var policy: JSONObject = JSONObject().put("version", 1).put("mode", "off").put("days", JSONObject.NULL)
        private set
    var engineState = "engine_required"
    /** A chunk index refused once, as by a hub that goes away mid-upload; and the chunk posts taken. */
    @Volatile var refuseChunk: Int? = null
    @Volatile var chunkPosts = 0

    /** The audio bytes the hub holds for a segment (null once deleted or never begun). */
    fun bytes(segmentId: String): ByteArray? = synchronized(this) {
        segments[segmentId]?.takeIf { it.deletedAt == null }?.data?.toByteArray()
    }

    internal fun serve() {
        hub.handle("/audio/v1/upload") { device, body -> request(device, body) { upload(device.id, body) } }
        hub.handle("/audio/v1/status") { device, body -> request(device, body) { status(body) } }
        hub.handle("/audio/v1/update") { device, body -> request(device, body) { once(body) { update(body) } } }
        hub.handle("/audio/v1/bind") { device, body -> request(device, body) { once(body) { bind(body) } } }
        hub.handle("/audio/v1/policy") { device, body -> request(device, body) { once(body) { setPolicy(body) } } }
        hub.handle("/audio/v1/delete-preview") { device, body -> request(device, body) { preview(device.id, body) } }
        hub.handle("/audio/v1/delete-apply") { device, body -> request(device, body) { apply(device.id, body) } }
    }

    /** Every audio request is for this store and device, by a staff member holding this device's grant. */
    private fun request(device: Device, body: JSONObject, answer: () -> JSONObject): JSONObject {
        hub.checkScope(device, body)
        hub.requireGrant(device, body)
        return synchronized(this) { answer().put("ok", true) }
    }

    private fun role(body: JSONObject): String =
        hub.staff.firstOrNull { it.optString("id") == body.optString("requestActorId") }?.optString("role").orEmpty()

    private fun seesAll(body: JSONObject) = role(body) in setOf("director", "hq")

    /** An operation already done answers as it did then. */
    private fun once(body: JSONObject, answer: () -> JSONObject): JSONObject {
        val operationId = body.optString("operationId")
        if (operationId.length !in 3..200) throw HubError(400, "INVALID_AUDIO_REQUEST")
        operations[operationId]?.let { return JSONObject(it.toString()) }
        return answer().also { operations[operationId] = JSONObject(it.toString()) }
    }

    private fun upload(deviceId: String, body: JSONObject): JSONObject = when (body.optString("phase")) {
        "begin" -> begin(deviceId, body)
        "chunk" -> chunk(body)
        "commit" -> commit(body)
        else -> throw HubError(400, "INVALID_AUDIO_REQUEST")
    }

    private fun begin(deviceId: String, body: JSONObject): JSONObject {
        val recording = body.optJSONObject("recording") ?: throw HubError(400, "INVALID_AUDIO_REQUEST")
        val meta = body.optJSONObject("segment") ?: throw HubError(400, "INVALID_AUDIO_REQUEST")
        val author = recording.optString("actorId")
        val authorActive = hub.staff.any { it.optString("id") == author && it.optString("employmentState") == "active" }
        if (!authorActive || (author != body.optString("requestActorId") && !seesAll(body))) {
            throw HubError(403, "AUTHOR_AUTHORIZATION_REVIEW_REQUIRED")
        }
        val segmentId = meta.optString("segmentId")
        val byteLength = meta.optLong("byteLength")
        val contentHash = meta.optString("contentHash")
        if (segmentId.isBlank() || meta.optString("recordingId") != recording.optString("recordingId") ||
            byteLength !in 1..MAX_SEGMENT_BYTES || byteLength % 2 != 0L || !contentHash.startsWith("sha256:") ||
            meta.optString("codec") != "pcm_s16le"
        ) throw HubError(400, "INVALID_AUDIO_REQUEST")
        val segment = segments.getOrPut(segmentId) {
            Segment(segmentId, meta.getString("recordingId"), deviceId, byteLength, contentHash, CHUNK_BYTES)
        }
        if (segment.byteLength != byteLength || segment.contentHash != contentHash) throw HubError(409, "AUDIO_UPLOAD_CONFLICT")
        if (segment.deletedAt != null) throw HubError(410, "VOICE_AUDIO_DELETED")
        val scope = recording.optJSONObject("scope") ?: throw HubError(400, "INVALID_AUDIO_REQUEST")
        val known = recordings.getOrPut(segment.recordingId) { Recording(segment.recordingId, author, scope) }
        if (known.scope.optString("kind") == "intake_draft") {
            bindings[known.scope.optString("intakeDraftId")]?.let { known.scope = JSONObject(it.toString()) }
        }
        segment.receipt?.let { return JSONObject().put("receipt", JSONObject(it.toString())) }
        return JSONObject().put("segmentId", segmentId).put("chunkSize", segment.chunkSize).put("nextChunkIndex", segment.nextChunkIndex)
    }

    /** Chunks come in order; one sent again must be the same bytes. */
    private fun chunk(body: JSONObject): JSONObject {
        val segment = segments[body.optString("segmentId")] ?: throw HubError(404, "VOICE_SEGMENT_NOT_FOUND")
        if (segment.receipt != null || segment.deletedAt != null) throw HubError(409, "AUDIO_UPLOAD_CONFLICT")
        val index = body.optInt("chunkIndex", -1)
        if (refuseChunk == index) throw HubError(503, "HUB_UNAVAILABLE").also { refuseChunk = null }
        chunkPosts++
        val offset = index.toLong() * segment.chunkSize
        val bytes = try {
            Base64.getUrlDecoder().decode(body.optString("data"))
        } catch (e: IllegalArgumentException) {
            throw HubError(400, "INVALID_AUDIO_REQUEST")
        }
        if (index < 0 || body.optLong("offset", -1) != offset || offset >= segment.byteLength ||
            bytes.size.toLong() != minOf(segment.chunkSize.toLong(), segment.byteLength - offset)
        ) throw HubError(400, "INVALID_AUDIO_REQUEST")
        when {
            index > segment.nextChunkIndex -> throw HubError(409, "AUDIO_UPLOAD_CONFLICT")
            index < segment.nextChunkIndex -> {
                val held = segment.data.toByteArray().copyOfRange(offset.toInt(), offset.toInt() + bytes.size)
                if (!held.contentEquals(bytes)) throw HubError(409, "AUDIO_UPLOAD_CONFLICT")
            }
            else -> {
                segment.data.write(bytes)
                segment.nextChunkIndex++
            }
        }
        return JSONObject().put("segmentId", segment.segmentId).put("nextChunkIndex", segment.nextChunkIndex)
    }

    /** All bytes must be here and hash to what the device declared; the receipt raises the revision. */
    private fun commit(body: JSONObject): JSONObject {
        val segment = segments[body.optString("segmentId")] ?: throw HubError(404, "VOICE_SEGMENT_NOT_FOUND")
        segment.receipt?.let { return JSONObject().put("receipt", JSONObject(it.toString())) }
        if (body.optString("contentHash") != segment.contentHash || body.optLong("byteLength") != segment.byteLength) {
            throw HubError(409, "AUDIO_UPLOAD_CONFLICT")
        }
        val data = segment.data.toByteArray()
        if (data.size.toLong() != segment.byteLength) throw HubError(409, "AUDIO_UPLOAD_INCOMPLETE")
        if (sha256(data) != segment.contentHash) {
            // The device starts over.
            segment.data.reset()
            segment.nextChunkIndex = 0
            throw HubError(409, "AUDIO_HASH_MISMATCH")
        }
        segment.revision++
        segment.receipt = JSONObject()
            .put("segmentId", segment.segmentId)
            .put("contentHash", segment.contentHash)
            .put("byteLength", segment.byteLength)
            .put("receiptId", "audio_receipt_" + randomId())
            .put("pcAcknowledgedAt", now())
        return JSONObject().put("receipt", JSONObject(segment.receipt.toString()))
    }

    private fun status(body: JSONObject): JSONObject {
        val ids = body.optJSONArray("segmentIds") ?: JSONArray()
        if (ids.length() > 50) throw HubError(400, "INVALID_AUDIO_REQUEST")
        val answer = JSONArray()
        for (index in 0 until ids.length()) {
            val segment = segments[ids.optString(index)]?.takeIf { it.receipt != null || it.deletedAt != null } ?: continue
            if (recordings[segment.recordingId]?.actorId != body.optString("requestActorId") && !seesAll(body)) continue
            answer.put(publicSegment(segment))
        }
        return JSONObject()
            .put("segments", answer)
            .put("engine", JSONObject().put("state", engineState))
            .put("policy", JSONObject(policy.toString()))
    }

    private fun update(body: JSONObject): JSONObject {
        val segment = segments[body.optString("segmentId")]?.takeIf { it.receipt != null } ?: throw HubError(404, "VOICE_SEGMENT_NOT_FOUND")
        if (recordings[segment.recordingId]?.actorId != body.optString("requestActorId") && !seesAll(body)) {
            throw HubError(403, "ROLE_NOT_ALLOWED")
        }
        if (segment.deletedAt != null) throw HubError(410, "VOICE_AUDIO_DELETED")
        if (body.optInt("expectedRevision", -1) != segment.revision) throw HubError(409, "REVISION_CONFLICT")
        val fields = segment.fields
        when (body.optString("action")) {
            "draft" -> fields.put("summaryDraft", text(body))
            "confirm" -> fields.put("summaryDraft", text(body))
                .put("confirmedSummaryId", body.optString("summaryId").ifBlank { throw HubError(400, "VOICE_SUMMARY_INVALID") })
                .put("confirmedAt", instant(body, "confirmedAt"))
                .put("confirmedActorId", body.optString("requestActorId"))
            "mark_applied" -> {
                val scope = recordings[segment.recordingId]?.scope
                if (scope?.optString("kind") != "visit") throw HubError(409, "VOICE_SCOPE_NOT_BOUND")
                if (body.optString("summaryId") != fields.optString("confirmedSummaryId")) throw HubError(409, "VOICE_SUMMARY_INVALID")
                fields.put("appliedRecordId", body.optString("appliedRecordId").ifBlank { throw HubError(400, "VOICE_RECORD_INVALID") })
                    .put("appliedAt", instant(body, "appliedAt"))
                    .put("appliedReceiptId", "audio_applied_receipt_" + randomId())
            }
            "protect" -> segment.protected = body.optBoolean("protected")
            else -> throw HubError(400, "VOICE_UPDATE_ACTION_INVALID")
        }
        segment.revision++
        return JSONObject().put("segment", publicSegment(segment))
    }

    /** Recordings of the intake draft, here now or uploaded later, belong to the visit. */
    private fun bind(body: JSONObject): JSONObject {
        val draftId = body.optString("intakeDraftId")
        val scope = JSONObject().put("kind", "visit").put("customerId", body.optString("customerId")).put("visitId", body.optString("visitId"))
        if (draftId.isBlank() || scope.optString("customerId").isBlank() || scope.optString("visitId").isBlank()) {
            throw HubError(400, "VOICE_SCOPE_INVALID")
        }
        bindings[draftId]?.let { if (it.toString() != scope.toString()) throw HubError(409, "VOICE_SCOPE_ALREADY_BOUND") }
        bindings[draftId] = scope
        val bound = JSONArray()
        recordings.values.filter { it.scope.optString("kind") == "intake_draft" && it.scope.optString("intakeDraftId") == draftId }
            .forEach { it.scope = JSONObject(scope.toString()); bound.put(it.recordingId) }
        return JSONObject().put("intakeDraftId", draftId).put("scope", scope).put("recordingIds", bound)
    }

    private fun setPolicy(body: JSONObject): JSONObject {
        if (!seesAll(body)) throw HubError(403, "ROLE_NOT_ALLOWED")
        val raw = body.optJSONObject("policy") ?: throw HubError(400, "VOICE_RETENTION_POLICY_INVALID")
        val mode = raw.optString("mode")
        val days = if (raw.has("days") && !raw.isNull("days")) raw.optInt("days") else null
        val valid = when (mode) {
            "off", "after_confirmation" -> days == null
            "days_after_confirmation" -> days != null && days > 0
            else -> false
        }
        if (!valid) throw HubError(400, "VOICE_RETENTION_POLICY_INVALID")
        policy = JSONObject().put("version", 1).put("mode", mode).put("days", days ?: JSONObject.NULL)
        return JSONObject().put("policy", JSONObject(policy.toString()))
    }

    private fun preview(deviceId: String, body: JSONObject): JSONObject {
        val targets = body.optJSONArray("targets") ?: throw HubError(400, "VOICE_DELETE_TARGETS_REQUIRED")
        val reason = body.optString("reason")
        val mode = body.optString("mode", "manual")
        if (targets.length() !in 1..50 || reason.isBlank() || mode !in setOf("manual", "automatic")) {
            throw HubError(400, "VOICE_DELETE_TARGETS_REQUIRED")
        }
        val ids = (0 until targets.length()).map { targets.getJSONObject(it).optString("segmentId") }
        if (ids.toSet().size != ids.size) throw HubError(400, "VOICE_DELETE_TARGETS_REQUIRED")
        checkTargets(targets, body, mode)
        val preview = Preview(
            "audio_delete_preview_" + randomId(), deviceId, body.optString("requestActorId"),
            JSONArray(targets.toString()), reason, mode, Instant.now().plus(10, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS),
        )
        previews[preview.previewId] = preview
        return JSONObject()
            .put("previewId", preview.previewId)
            .put("expiresAt", preview.expiresAt.toString())
            .put("reason", reason)
            .put("mode", mode)
            .put("targets", JSONArray(targets.toString()))
    }

    /** Audio the hub never received can be deleted on the device alone; what it holds must be at the expected revision. */
    private fun checkTargets(targets: JSONArray, body: JSONObject, mode: String) {
        for (index in 0 until targets.length()) {
            val target = targets.getJSONObject(index)
            val segment = segments[target.optString("segmentId")]
            if (segment == null) {
                if (mode == "automatic") throw HubError(409, "VOICE_DELETE_NOT_ELIGIBLE")
                continue
            }
            if (recordings[segment.recordingId]?.actorId != body.optString("requestActorId") && !seesAll(body)) {
                throw HubError(403, "ROLE_NOT_ALLOWED")
            }
            if (segment.deletedAt != null) throw HubError(410, "VOICE_AUDIO_DELETED")
            if (target.optInt("expectedRevision", -1) != segment.revision) throw HubError(409, "REVISION_CONFLICT")
            if (segment.protected) throw HubError(409, "VOICE_SEGMENT_PROTECTED")
            if (mode == "automatic" && (segment.fields.isNull("confirmedAt") || segment.fields.isNull("appliedReceiptId"))) {
                throw HubError(409, "VOICE_DELETE_NOT_ELIGIBLE")
            }
        }
    }

    private fun apply(deviceId: String, body: JSONObject): JSONObject {
        if (!body.optBoolean("confirmed", false)) throw HubError(400, "VOICE_DELETE_CONFIRMATION_REQUIRED")
        val preview = previews[body.optString("previewId")] ?: throw HubError(404, "VOICE_DELETE_PREVIEW_NOT_FOUND")
        if (preview.deviceId != deviceId || preview.actorId != body.optString("requestActorId")) {
            throw HubError(403, "AUDIO_IDENTITY_MISMATCH")
        }
        preview.applied?.let { return JSONObject(it.toString()) }
        if (!preview.expiresAt.isAfter(Instant.now())) throw HubError(410, "VOICE_DELETE_PREVIEW_EXPIRED")
        checkTargets(preview.targets, body, preview.mode)
        val deletedAt = now()
        val segmentIds = JSONArray()
        val revisions = JSONObject()
        for (index in 0 until preview.targets.length()) {
            val target = preview.targets.getJSONObject(index)
            val segmentId = target.getString("segmentId")
            val revision = target.getInt("expectedRevision") + 1
            val segment = segments[segmentId]
            if (segment != null) {
                segment.data.reset()
                segment.deletedAt = deletedAt
                segment.revision = revision
            }
            segmentIds.put(segmentId)
            revisions.put(segmentId, revision)
        }
        val answer = JSONObject()
            .put("previewId", preview.previewId)
            .put("deletionReceiptId", "audio_deletion_receipt_" + randomId())
            .put("deletedAt", deletedAt)
            .put("segmentIds", segmentIds)
            .put("revisions", revisions)
        preview.applied = answer
        return JSONObject(answer.toString())
    }

    private fun publicSegment(segment: Segment): JSONObject {
        val answer = JSONObject(segment.fields.toString())
            .put("segmentId", segment.segmentId)
            .put("recordingId", segment.recordingId)
            .put("revision", segment.revision)
            .put("contentHash", segment.contentHash)
            .put("byteLength", segment.byteLength)
            .put("receiptId", segment.receipt?.optString("receiptId") ?: JSONObject.NULL)
            .put("protected", segment.protected)
            .put("audioDeletedAt", segment.deletedAt ?: JSONObject.NULL)
        return answer
    }

    private fun text(body: JSONObject): String =
        body.optString("text").takeIf { it.isNotBlank() && it.length <= 200_000 } ?: throw HubError(400, "VOICE_TEXT_INVALID")

    private fun instant(body: JSONObject, key: String): String = try {
        Instant.parse(body.optString(key)).toString()
    } catch (e: Exception) {
        throw HubError(400, "INVALID_AUDIO_REQUEST")
    }

    private fun now(): String = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()

    private fun randomId(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(12).also(random::nextBytes))

    private fun sha256(bytes: ByteArray): String =
        "sha256:" + Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes))

    private companion object {
        const val CHUNK_BYTES = 256 * 1024
        const val MAX_SEGMENT_BYTES = 30L * 1024L * 1024L
    }
}
