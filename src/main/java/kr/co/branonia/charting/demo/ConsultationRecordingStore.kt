/*
 * Keeps consultation voice recordings on the device. One JSON manifest describes recordings, their
 * audio segments, queued server actions and delete previews. Each segment's PCM audio sits in its
 * own file written through ConsultationRecordingCrypto. Every public method takes globalLock,
 * loads the whole manifest, changes it in memory and writes it back with saveLocked, so the
 * manifest on disk is the state the methods share. Capture runs startRecording, then beginSegment
 * or appendPcm (which seal segments as they fill), then flush or stopRecording. Sealed segments
 * are offered for upload, marked received from a receipt, edited with queued /audio/v1 actions,
 * merged back by revision, and deleted through previews that deleteDecisionLocked checks again at
 * apply time.
 */
package kr.co.branonia.charting.demo

import android.content.Context
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlin.math.min
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import org.json.JSONArray
import org.json.JSONObject

/**
 * Constructed privately. get hands out one process-wide instance built from the app's no-backup
 * files directory, while openForTest accepts any directory and crypto object.
 */
class ConsultationRecordingStore private constructor(
  private val directory: File,
  private val crypto: ConsultationRecordingCrypto,
) {
  /**
   * Caller identity checked against stored recordings and previews. realmId and storeId bound what
   * a caller may touch, and actorId must match a recording's owner unless actorRole is director or
   * hq. All six fields are stamped onto new recordings, and most of them onto queued actions and
   * previews.
   */
  data class Identity(
    val realmId: String,
    val storeId: String,
    val deviceId: String,
    val actorId: String,
    val offlineAuthorizationId: String,
    val actorRole: String,
  )

  /**
   * The single encrypted manifest. Segment audio files live beside it in the same directory, each
   * under the storageName recorded in its segment.
   */
  private val manifestFile = File(directory, MANIFEST_NAME)

  /**
   * noBackupFilesDir is the Android directory excluded from automatic backup, so recordings and
   * the manifest stay on this device.
   */
  private constructor(context: Context) : this(
    File(context.noBackupFilesDir, DIRECTORY_NAME),
    ConsultationRecordingCrypto(),
  )

  /**
   * Runs under the global lock before any other method can be called. It creates the directory and
   * loads the manifest, or creates it if none can be read. It then closes out a recording left
   * active by an earlier process, so currentRecordingId is null once construction finishes.
   */
  init {
    synchronized(globalLock) {
      directory.mkdirs()
      val root = loadLocked()
      recoverInterruptedLocked(root)
    }
  }

  /**
   * Only one recording may be active in the store at a time. The new recording copies the current
   * policy into retentionPolicy, so a later policy change does not alter how automatic deletion
   * judges it. No audio is written here; the caller follows with beginSegment or appendPcm.
   */
  fun startRecording(identity: Identity, rawScope: JSONObject): JSONObject = synchronized(globalLock) {
    val root = loadLocked()
    if (root.stringOrNull("currentRecordingId") != null) {
      throw VoiceStorageException("VOICE_RECORDING_ACTIVE")
    }
    // validateScope rebuilds the scope from its known keys, so extra caller keys are not stored.
    val scope = validateScope(rawScope)
    val now = Instant.now().toString()
    val recording = JSONObject()
      .put("recordingId", id("voice_recording"))
      .put("realmId", identity.realmId)
      .put("storeId", identity.storeId)
      .put("deviceId", identity.deviceId)
      .put("actorId", identity.actorId)
      .put("actorRole", identity.actorRole)
      .put("offlineAuthorizationId", identity.offlineAuthorizationId)
      .put("scope", scope)
      .put("startedAt", now)
      .put("stoppedAt", JSONObject.NULL)
      .put("state", "recording")
      .put("retentionPolicy", root.getJSONObject("policy").copy())
      .put("stopReason", JSONObject.NULL)
    // Appending the recording, setting currentRecordingId and clearing the silence flag and last
    // error happen in memory. They reach disk together in the one saveLocked call.
    root.getJSONArray("recordings").put(recording)
    root.put("currentRecordingId", recording.getString("recordingId"))
    root.put("inputSilenced", false)
    root.put("lastErrorCode", JSONObject.NULL)
    saveLocked(root)
    // The returned copy leaves out actorRole, stopReason, sampleRate and the bind bookkeeping
    // keys.
    publicRecording(recording)
  }

  /**
   * Opens a capture segment for the active recording, or returns the segment already open for it.
   * A new segment continues from earlier ones: startSample is the largest endSample so far and
   * sequence is one past the largest sequence. For example, segments ending at 48000 and 96000
   * with sequences 0 and 1 give a new segment starting at sample 96000 with sequence 2.
   */
  fun beginSegment(recordingId: String, sampleRate: Int): JSONObject = synchronized(globalLock) {
    // This throws IllegalArgumentException carrying the code as its message, not
    // VoiceStorageException.
    require(sampleRate in ConsultationRecordingPolicy.supportedSampleRates) { "VOICE_SAMPLE_RATE_UNSUPPORTED" }
    val root = loadLocked()
    val recording = requireActiveRecording(root, recordingId)
    val open = findOpenSegment(root, recordingId)
    if (open != null) {
      return@synchronized publicSegment(open)
    }
    val segments = segmentsFor(root, recordingId)
    val startSample = segments.maxOfOrNull { it.optLong("endSample", 0L) } ?: 0L
    val sequence = segments.maxOfOrNull { it.optInt("sequence", -1) }?.plus(1) ?: 0
    // The segment starts in the internal capture_open state with revision 1 and a random
    // storageName. publicSegment reports capture_open to callers as sealed.
    val segment = JSONObject()
      .put("segmentId", id("voice_segment"))
      .put("recordingId", recordingId)
      .put("sequence", sequence)
      .put("startSample", startSample)
      .put("endSample", startSample)
      .put("sampleRate", sampleRate)
      .put("channels", 1)
      .put("codec", "pcm_s16le")
      .put("startedAt", Instant.now().toString())
      .put("endedAt", JSONObject.NULL)
      .put("byteLength", 0L)
      .put("contentHash", JSONObject.NULL)
      .put("state", INTERNAL_CAPTURE_OPEN)
      .put("receiptId", JSONObject.NULL)
      .put("pcAcknowledgedAt", JSONObject.NULL)
      .put("protected", false)
      .put("revision", 1)
      .put("processingState", "engine_required")
      .put("rawTranscript", JSONObject.NULL)
      .put("summaryDraft", JSONObject.NULL)
      .put("confirmedSummaryId", JSONObject.NULL)
      .put("confirmedActorId", JSONObject.NULL)
      .put("confirmedAt", JSONObject.NULL)
      .put("appliedRecordId", JSONObject.NULL)
      .put("appliedAt", JSONObject.NULL)
      .put("appliedReceiptId", JSONObject.NULL)
      .put("audioDeletedAt", JSONObject.NULL)
      .put("errorCode", JSONObject.NULL)
      .put("storageName", "block_" + UUID.randomUUID().toString() + ".bcv")
      .put("blockCount", 0)
    root.getJSONArray("segments").put(segment)
    // The sample rate is kept on the recording for reference, but publicRecording strips it from
    // what callers see.
    recording.put("sampleRate", sampleRate)
    saveLocked(root)
    publicSegment(segment)
  }

  /**
   * Writes 16-bit mono PCM into the active recording, splitting it into blocks and segments. Each
   * loop pass writes one block of at most 65536 bytes, never more than the open segment still has
   * room for. The manifest is saved after each block. When a segment reaches its sample limit it
   * is sealed, and the next pass opens a fresh one through createSegmentLocked.
   */
  fun appendPcm(recordingId: String, sampleRate: Int, pcm: ByteArray) = synchronized(globalLock) {
    // Samples are two bytes each, so an empty or odd-length buffer cannot hold whole samples.
    require(pcm.isNotEmpty() && pcm.size % 2 == 0) { "VOICE_CAPTURE_INVALID" }
    val root = loadLocked()
    requireActiveRecording(root, recordingId)
    var offset = 0
    while (offset < pcm.size) {
      // Looked up again on every pass, because sealing in the previous pass leaves no open
      // segment.
      var segment = findOpenSegment(root, recordingId) ?: createSegmentLocked(root, recordingId, sampleRate)
      // A segment holds a single sample rate. Blocks of this call written before a rate mismatch
      // are already saved and stay in place.
      require(segment.getInt("sampleRate") == sampleRate) { "VOICE_SAMPLE_RATE_CHANGED" }
      // segmentLimit is an absolute sample index: the segment's startSample plus the policy's
      // per-segment sample count for this rate.
      val segmentLimit = segment.getLong("startSample") + ConsultationRecordingPolicy.segmentSampleLimit(sampleRate)
      val remainingSamples = segmentLimit - segment.getLong("endSample")
      // A segment that is already full is sealed, and the loop retries with a fresh segment
      // without advancing offset.
      if (remainingSamples <= 0L) {
        sealSegmentLocked(root, segment)
        continue
      }
      // Example: room for 10000 samples is 20000 bytes, so with 70000 bytes of input left the
      // block is 20000 bytes. With room for 100000 samples the 65536-byte cap applies instead. The
      // result is always even, because the input length, offset, room and cap are all even.
      val wantedBytes = min(
        pcm.size - offset,
        (remainingSamples * PCM_BYTES_PER_SAMPLE).coerceAtMost(65536L).toInt(),
      )
      val block = pcm.copyOfRange(offset, offset + wantedBytes)
      val file = segmentFile(segment)
      // The block index (the current blockCount) and the block's start sample go in with the
      // recording and segment ids. The manifest counters change only after this call returns, so
      // an append that throws leaves them as they were.
      crypto.appendFrame(
        file,
        recordingId,
        segment.getString("segmentId"),
        segment.getInt("blockCount"),
        segment.getLong("endSample"),
        block,
      )
      segment.put("blockCount", segment.getInt("blockCount") + 1)
      // Example: a 20000-byte block advances endSample by 10000 and byteLength by 20000.
      segment.put("endSample", segment.getLong("endSample") + (wantedBytes / PCM_BYTES_PER_SAMPLE))
      segment.put("byteLength", segment.getLong("byteLength") + wantedBytes)
      // Saving after every block keeps blockCount, endSample and byteLength in step with the
      // blocks appended so far.
      saveLocked(root)
      offset += wantedBytes
      // Equality is enough, because a block is sized so it never crosses the limit.
      if (segment.getLong("endSample") == segmentLimit) {
        sealSegmentLocked(root, segment)
      }
    }
  }

  /**
   * Seals the open segment if it holds audio, so it becomes available for upload without stopping
   * the recording; the next appendPcm then opens a new segment. An open segment with no bytes is
   * left open, and segment comes back as null.
   */
  fun flush(recordingId: String): JSONObject = synchronized(globalLock) {
    val root = loadLocked()
    requireActiveRecording(root, recordingId)
    val open = findOpenSegment(root, recordingId)
    val sealed = if (open != null && open.getLong("byteLength") > 0L) {
      sealSegmentLocked(root, open)
      publicSegment(open)
    } else {
      null
    }
    saveLocked(root)
    // The non-null assertion holds because requireActiveRecording found this recording under the
    // same lock.
    JSONObject()
      .put("recording", publicRecording(findRecording(root, recordingId)!!))
      .put("segment", sealed ?: JSONObject.NULL)
  }

  /**
   * Stops whichever recording is active. A null recordingId accepts any active one, and with
   * nothing active the method returns null instead of failing. The caller chooses the final state
   * string. An open segment holding audio is sealed; an empty one is removed together with its
   * file, so no zero-length segment stays in the manifest.
   */
  fun stopRecording(recordingId: String?, state: String, reason: String?): JSONObject? = synchronized(globalLock) {
    val root = loadLocked()
    val activeId = root.stringOrNull("currentRecordingId") ?: return@synchronized null
    if (recordingId != null && recordingId != activeId) throw VoiceStorageException("VOICE_RECORDING_MISMATCH")
    val recording = findRecording(root, activeId) ?: throw VoiceStorageException("VOICE_RECORDING_NOT_FOUND")
    val open = findOpenSegment(root, activeId)
    if (open != null) {
      if (open.getLong("byteLength") > 0L) {
        sealSegmentLocked(root, open)
      } else {
        segmentFile(open).delete()
        root.getJSONArray("segments").removeJsonObject(open)
      }
    }
    recording.put("state", state).put("stoppedAt", Instant.now().toString()).put("stopReason", reason ?: JSONObject.NULL)
    root.put("currentRecordingId", JSONObject.NULL)
    root.put("inputSilenced", false)
    // A null reason leaves the previous lastErrorCode in place.
    if (reason != null) root.put("lastErrorCode", reason)
    saveLocked(root)
    publicRecording(recording)
  }

  /**
   * Records a capture failure. The open segment is rescanned in the same tolerant mode recovery
   * uses, then either kept in state error with counts taken from the frames that read back, or
   * removed with its file when none did. The recording is marked error even if it is no longer
   * current; currentRecordingId is cleared only when it matches.
   */
  fun markCaptureFailure(recordingId: String, code: String) = synchronized(globalLock) {
    val root = loadLocked()
    findOpenSegment(root, recordingId)?.let { segment ->
      val scan = runCatching {
        crypto.scan(segmentFile(segment), recordingId, segment.getString("segmentId"), true)
      }.getOrNull()
      // Counts come from the scan, not from the manifest. Example: readable frames of 20000, 20000
      // and 8000 bytes give byteLength 48000, blockCount 3 and endSample equal to startSample +
      // 24000. Such an error segment counts in storedCount, but pendingSegments does not offer it.
      val validBytes = scan?.frames?.sumOf { it.plaintext.size.toLong() } ?: 0L
      if (validBytes > 0L && scan != null) {
        segment
          .put("blockCount", scan.frames.size)
          .put("byteLength", validBytes)
          .put("endSample", segment.getLong("startSample") + (validBytes / 2L))
          .put("contentHash", ConsultationRecordingCrypto.sha256(scan.frames))
          .put("endedAt", Instant.now().toString())
          .put("state", "error")
          .put("errorCode", code)
          .put("revision", segment.getInt("revision") + 1)
      } else {
        segmentFile(segment).delete()
        root.getJSONArray("segments").removeJsonObject(segment)
      }
    }
    // A recording id that is not found is skipped without error.
    findRecording(root, recordingId)?.put("state", "error")?.put("stoppedAt", Instant.now().toString())?.put("stopReason", code)
    if (root.stringOrNull("currentRecordingId") == recordingId) root.put("currentRecordingId", JSONObject.NULL)
    root.put("lastErrorCode", code).put("inputSilenced", false)
    saveLocked(root)
  }

  /**
   * Does nothing unless recordingId is the active recording. Clearing the flag leaves
   * lastErrorCode unchanged.
   */
  fun setInputSilenced(recordingId: String, silenced: Boolean) = synchronized(globalLock) {
    val root = loadLocked()
    if (root.stringOrNull("currentRecordingId") == recordingId) {
      root.put("inputSilenced", silenced)
      if (silenced) root.put("lastErrorCode", "VOICE_INPUT_SILENCED")
      saveLocked(root)
    }
  }

  /**
   * Builds a snapshot for display: the active recording, and elapsed as whole seconds since it
   * started (0 if the timestamp fails to parse or lies in the future). The segment counts cover
   * every segment in the manifest, whatever the caller's identity. storedCount counts non-open
   * segments whose audio is still present; pendingCount counts only those still sealed or
   * upload_pending.
   */
  fun status(): JSONObject = synchronized(globalLock) {
    val root = loadLocked()
    val activeId = root.stringOrNull("currentRecordingId")
    val recording = activeId?.let { findRecording(root, it) }
    val segments = root.getJSONArray("segments").jsonObjects()
    val elapsed = recording?.stringOrNull("startedAt")?.let {
      runCatching { Duration.between(Instant.parse(it), Instant.now()).seconds.coerceAtLeast(0L) }.getOrDefault(0L)
    } ?: 0L
    JSONObject()
      .put("recording", recording?.let(::publicRecording) ?: JSONObject.NULL)
      .put("elapsed", elapsed)
      .put("inputSilenced", root.optBoolean("inputSilenced", false))
      .put("storedCount", segments.count { it.optString("state") != INTERNAL_CAPTURE_OPEN && it.stringOrNull("audioDeletedAt") == null })
      .put("pendingCount", segments.count { it.optString("state") in setOf("sealed", "upload_pending") && it.stringOrNull("audioDeletedAt") == null })
      .put("engine", root.getJSONObject("engine").publicEngine())
  }

  /**
   * Pages segments, not recordings. Recordings are filtered to the caller's realm and store, to
   * the caller's own unless director or hq, and optionally to one scope. Their non-open segments
   * are sorted and paged by an integer offset cursor. A recording is returned only when the page
   * has one of its segments, plus the first recording still in state recording, so an active
   * capture without sealed segments stays visible.
   */
  fun list(input: JSONObject, identity: Identity): JSONObject = synchronized(globalLock) {
    val root = loadLocked()
    val limit = input.optInt("limit", ConsultationRecordingPolicy.DEFAULT_LIST_LIMIT)
    require(limit in 1..ConsultationRecordingPolicy.MAX_LIST_LIMIT) { "VOICE_LIST_LIMIT_INVALID" }
    val scope = input.optJSONObject("scope")?.let(::validateScope)
    // The cursor is a decimal offset string, and a missing cursor means 0. Text that is not a
    // number throws VOICE_CURSOR_INVALID.
    val cursor = input.optString("cursor", "0").toIntOrNull() ?: throw VoiceStorageException("VOICE_CURSOR_INVALID")
    require(cursor >= 0) { "VOICE_CURSOR_INVALID" }
    val recordings = root.getJSONArray("recordings")
      .jsonObjects()
      .filter { it.optString("realmId") == identity.realmId && it.optString("storeId") == identity.storeId }
      .filter { it.optString("actorId") == identity.actorId || identity.actorRole in setOf("director", "hq") }
      .filter { recording -> scope?.let { scopesEqual(recording.getJSONObject("scope"), it) } ?: true }
      .sortedWith(ConsultationRecordingStoreListSortedByDescending())
    // Ids of the visible recordings, used to keep only their segments.
    val recordingIds = recordings.map { it.getString("recordingId") }.toSet()
    val sorted = root.getJSONArray("segments")
      .jsonObjects()
      .filter { it.optString("state") != INTERNAL_CAPTURE_OPEN }
      .filter { it.getString("recordingId") in recordingIds }
      .sortedWith(ConsultationRecordingStoreSequenceThenByDescending(ConsultationRecordingStoreStartedAtDescending()))
    // Example: 45 segments, cursor 40, limit 20 gives a page of 5 and a null nextCursor, because
    // 40 + 5 is not below 45. With cursor 0 the page holds 20 and nextCursor is "20".
    val page = sorted.drop(cursor).take(limit)
    val visibleRecordingIds = page.map { it.getString("recordingId") }.toMutableSet()
    recordings.firstOrNull { it.optString("state") == "recording" }?.let { visibleRecordingIds.add(it.getString("recordingId")) }
    JSONObject()
      .put("recordings", JSONArray(recordings.filter { visibleRecordingIds.contains(it.getString("recordingId")) }.map(::publicRecording)))
      .put("segments", JSONArray(page.map(::publicSegment)))
      .put("nextCursor", if (page.size + cursor < sorted.size) (page.size + cursor).toString() else JSONObject.NULL)
      .put("policy", root.getJSONObject("policy").copy())
      .put("engine", root.getJSONObject("engine").publicEngine())
  }

  /**
   * Returns upload candidates: sealed or upload_pending segments with a content hash and audio
   * still present, whose recording is in the caller's realm and store. Unlike list, it does not
   * filter by actorId or role. Each pair holds public copies of the recording and the segment.
   */
  fun pendingSegments(identity: Identity): List<Pair<JSONObject, JSONObject>> = synchronized(globalLock) {
    val root = loadLocked()
    root.getJSONArray("segments")
      .jsonObjects()
      .filter { it.optString("state") in setOf("sealed", "upload_pending") && it.stringOrNull("contentHash") != null && it.stringOrNull("audioDeletedAt") == null }
      .mapNotNull { segment ->
        val recording = findRecording(root, segment.getString("recordingId"))
        if (recording != null && recording.optString("realmId") == identity.realmId && recording.optString("storeId") == identity.storeId) {
          publicRecording(recording) to publicSegment(segment)
        } else {
          null
        }
      }
  }

  /**
   * Collects up to 50 ids of segments the caller may see, in the order of the sort, for a status
   * pull. Segments whose recording is missing, and capture_open segments, are skipped and do not
   * count toward the 50.
   */
  fun statusPullSegmentIds(identity: Identity): JSONArray = synchronized(globalLock) {
    val root = loadLocked()
    val ids = JSONArray()
    root.getJSONArray("segments")
      .jsonObjects()
      .sortedWith(ConsultationRecordingStoreStatusPullSegmentIdsSortedByDescending())
      .forEach { segment ->
        if (ids.length() >= 50) return@forEach
        val recording = findRecording(root, segment.getString("recordingId")) ?: return@forEach
        val visible = recording.optString("realmId") == identity.realmId &&
          recording.optString("storeId") == identity.storeId &&
          (recording.optString("actorId") == identity.actorId || identity.actorRole in setOf("director", "hq"))
        if (visible && segment.optString("state") != INTERNAL_CAPTURE_OPEN) ids.put(segment.getString("segmentId"))
      }
    ids
  }

  /**
   * Merges up to 50 server segment records, each through mergeServerSegment, with older revisions
   * ignored instead of rejected. Each merge loads and saves the manifest on its own, and the root
   * loaded afterwards sees their writes. That root then takes the server's engine and, when
   * allowed, its policy. An unknown segment or a hash mismatch throws partway through and leaves
   * the earlier merges saved.
   */
  fun mergeServerStatus(response: JSONObject): List<JSONObject> = synchronized(globalLock) {
    val segments = response.optJSONArray("segments") ?: JSONArray()
    require(segments.length() <= 50) { "INVALID_AUDIO_REQUEST" }
    val merged = (0 until segments.length()).map { mergeServerSegment(segments.getJSONObject(it), allowOlderRevision = true) }
    val root = loadLocked()
    response.optJSONObject("engine")?.let { root.put("engine", it.copy()) }
    // While a local policy change is still queued as /audio/v1/policy, the server's policy is not
    // written over it.
    if (root.getJSONArray("pendingActions").jsonObjects().none { it.optString("path") == "/audio/v1/policy" }) {
      response.optJSONObject("policy")?.let { root.put("policy", it.copy()) }
    }
    saveLocked(root)
    merged
  }

  /**
   * Moves a sealed segment to upload_pending. Repeating the call on a segment already
   * upload_pending is accepted. The revision does not change.
   */
  fun markUploadPending(segmentId: String): JSONObject = synchronized(globalLock) {
    val root = loadLocked()
    val segment = requireSegment(root, segmentId)
    require(segment.stringOrNull("audioDeletedAt") == null) { "VOICE_AUDIO_DELETED" }
    require(segment.optString("state") in setOf("sealed", "upload_pending")) { "VOICE_SEGMENT_STATE_INVALID" }
    segment.put("state", "upload_pending")
    saveLocked(root)
    publicSegment(segment)
  }

  /**
   * Flags the segment for authorship review. An upload_pending segment goes back to sealed, so
   * pendingSegments still offers it. markReceived clears the flag and resets processingState to
   * engine_required.
   */
  fun markAuthorizationReviewRequired(segmentId: String): JSONObject = synchronized(globalLock) {
    val root = loadLocked()
    val segment = requireSegment(root, segmentId)
    segment.put("processingState", "review")
      .put("errorCode", "AUTHOR_AUTHORIZATION_REVIEW_REQUIRED")
    if (segment.optString("state") == "upload_pending") {
      segment.put("state", "sealed")
    }
    saveLocked(root)
    publicSegment(segment)
  }

  /**
   * Returns plaintext bytes from offset onward; the length is requestedBytes, capped at what
   * remains in the segment. Every call scans the whole file in strict mode, then walks the frames
   * in order and copies the part of each frame that overlaps the requested window.
   */
  fun readChunk(segmentId: String, offset: Long, requestedBytes: Int): ByteArray = synchronized(globalLock) {
    ConsultationRecordingPolicy.validateChunkSize(requestedBytes)
    val root = loadLocked()
    val segment = requireSegment(root, segmentId)
    require(segment.stringOrNull("audioDeletedAt") == null) { "VOICE_AUDIO_DELETED" }
    // An offset equal to byteLength is accepted and yields an empty array.
    require(offset in 0..segment.getLong("byteLength")) { "INVALID_AUDIO_REQUEST" }
    val frames = crypto.scan(
      segmentFile(segment),
      segment.getString("recordingId"),
      segmentId,
      false,
    ).frames
    // Example: byteLength 100000 and offset 90000 give a 10000-byte buffer for any larger request.
    val output = ByteArray(min(requestedBytes.toLong(), segment.getLong("byteLength") - offset).toInt())
    var blockStart = 0L
    var writeOffset = 0
    for (block in frames) {
      val blockEnd = blockStart + block.plaintext.size
      if (offset < blockEnd && writeOffset < output.size) {
        // Example: with 20000-byte frames and offset 30000, the first frame ends at 20000 and is
        // skipped. Copying starts 10000 bytes into the second frame, and later frames are copied
        // from their start.
        val start = (offset - blockStart).coerceAtLeast(0L).toInt()
        val bytes = min(block.plaintext.size - start, output.size - writeOffset)
        System.arraycopy(block.plaintext, start, output, writeOffset, bytes)
        writeOffset += bytes
      }
      blockStart = blockEnd
    }
    // Fewer bytes than promised means the frames read back add up to less than the byteLength in
    // the manifest.
    if (writeOffset != output.size) throw VoiceStorageException("VOICE_STORAGE_AUTH_FAILED")
    output
  }

  /**
   * Accepts a receipt only if it names this segment and matches its stored contentHash and
   * byteLength. The segment becomes received and its revision rises by one. Every queued
   * /audio/v1/update action for the segment has its expectedRevision raised by one too, keeping
   * the same distance to the segment's revision as before.
   */
  fun markReceived(segmentId: String, receipt: JSONObject): JSONObject = synchronized(globalLock) {
    val root = loadLocked()
    val segment = requireSegment(root, segmentId)
    require(receipt.getString("segmentId") == segmentId &&
      receipt.getString("contentHash") == segment.getString("contentHash") &&
      receipt.getLong("byteLength") == segment.getLong("byteLength")
    ) { "AUDIO_UPLOAD_CONFLICT" }
    val receiptId = receipt.getString("receiptId")
    require(receiptId.isNotBlank())
    val acknowledgedAt = receipt.getString("pcAcknowledgedAt")
    // Parsed only to reject a malformed timestamp; the original string is the one stored.
    Instant.parse(acknowledgedAt)
    segment.put("state", "received")
      .put("receiptId", receiptId)
      .put("pcAcknowledgedAt", acknowledgedAt)
    root.getJSONArray("pendingActions")
      .jsonObjects()
      .filter { it.optString("segmentId") == segmentId && it.optString("path") == "/audio/v1/update" }
      .forEach { action ->
        val input = action.getJSONObject("input")
        input.put("expectedRevision", input.getInt("expectedRevision") + 1)
      }
    segment.put("revision", segment.getInt("revision") + 1)
    if (segment.optString("errorCode") == "AUTHOR_AUTHORIZATION_REVIEW_REQUIRED") {
      segment
        .put("errorCode", JSONObject.NULL)
        .put("processingState", "engine_required")
    }
    saveLocked(root)
    publicSegment(segment)
  }

  /**
   * Applies a local edit to a segment whose revision equals input.expectedRevision, then bumps the
   * revision and queues an /audio/v1/update action. That action carries the pre-edit revision and
   * a fresh operationId. draft stores text. confirm stores text plus summary id, actor and time.
   * mark_applied records the chart record for a visit-scoped recording with a matching confirmed
   * summary. protect sets the flag.
   */
  fun update(input: JSONObject, identity: Identity): JSONObject = synchronized(globalLock) {
    val root = loadLocked()
    val segment = requireExpectedSegment(root, input)
    val recording = findRecording(root, segment.getString("recordingId")) ?: throw VoiceStorageException("VOICE_RECORDING_NOT_FOUND")
    // Rejects callers outside the recording's realm and store, and callers other than its owner
    // unless director or hq.
    requireIdentity(recording, identity)
    val action = input.getString("action")
    val operationId = id("voice_operation")
    val serverInput = JSONObject()
      .put("segmentId", segment.getString("segmentId"))
      .put("expectedRevision", segment.getInt("revision"))
      .put("action", action)
      .put("operationId", operationId)
    when (action) {
      "draft" -> {
        val text = boundedText(input, "text")
        segment.put("summaryDraft", text)
        serverInput.put("text", text)
      }
      "confirm" -> {
        // A missing summaryId gets a generated one, which then passes the same requireId check as
        // a supplied one.
        val summaryId = input.stringOrNull("summaryId") ?: id("voice_summary")
        requireId(summaryId, "VOICE_SUMMARY_INVALID")
        // A caller-supplied confirmedAt is parsed only to check it and is stored as given;
        // otherwise the current time is used.
        val confirmedAt = input.stringOrNull("confirmedAt")?.also(Instant::parse) ?: Instant.now().toString()
        segment.put("summaryDraft", boundedText(input, "text"))
          .put("confirmedSummaryId", summaryId)
          .put("confirmedActorId", identity.actorId)
          .put("confirmedAt", confirmedAt)
        serverInput
          .put("text", segment.getString("summaryDraft"))
          .put("summaryId", summaryId)
          .put("confirmedAt", confirmedAt)
      }
      "mark_applied" -> {
        // Applying to a chart record needs a visit scope. bind sets one for recordings made on an
        // intake draft.
        require(recording.getJSONObject("scope").getString("kind") == "visit") { "VOICE_SCOPE_NOT_BOUND" }
        require(input.getString("summaryId") == segment.optString("confirmedSummaryId")) { "VOICE_SUMMARY_INVALID" }
        // appliedReceiptId is cleared here; mergeServerSegment may later set it from a server
        // record.
        segment.put("appliedRecordId", requireId(input.getString("appliedRecordId"), "VOICE_RECORD_INVALID"))
          .put("appliedAt", input.getString("appliedAt").also(Instant::parse))
          .put("appliedReceiptId", JSONObject.NULL)
        serverInput.put("summaryId", segment.getString("confirmedSummaryId"))
          .put("appliedRecordId", segment.getString("appliedRecordId"))
          .put("appliedAt", segment.getString("appliedAt"))
      }
      "protect" -> {
        val protected = input.getBoolean("protected")
        segment.put("protected", protected)
        serverInput.put("protected", protected)
      }
      else -> throw VoiceStorageException("VOICE_UPDATE_ACTION_INVALID")
    }
    if (action == "protect" &&
      recording.getString("actorId") != identity.actorId &&
      identity.actorRole !in setOf("director", "hq")
    ) {
      throw VoiceStorageException("ROLE_NOT_ALLOWED")
    }
    segment.put("revision", segment.getInt("revision") + 1)
    root.getJSONArray("pendingActions").put(
      JSONObject()
        .put("operationId", operationId)
        .put("path", "/audio/v1/update")
        .put("recordingId", recording.getString("recordingId"))
        .put("segmentId", segment.getString("segmentId"))
        .put("actorId", identity.actorId)
        .put("offlineAuthorizationId", identity.offlineAuthorizationId)
        .put("input", serverInput)
        .put("createdAt", Instant.now().toString()),
    )
    saveLocked(root)
    publicSegment(segment)
  }

  /**
   * Returns queued actions for this caller to send. An action qualifies when its recording, or its
   * own realmId and storeId (which bind and policy actions carry), match the caller's realm and
   * store. actorId and offlineAuthorizationId must match when the action has them. Actions for a
   * segment whose audio was deleted are left out unless that segment has a receiptId. Copies are
   * returned, so changing them does not alter the queue.
   */
  fun pendingRemoteActions(identity: Identity): List<JSONObject> = synchronized(globalLock) {
    val root = loadLocked()
    root.getJSONArray("pendingActions").jsonObjects().filter { action ->
      val recording = action.stringOrNull("recordingId")?.let { findRecording(root, it) }
      (recording != null && recording.optString("realmId") == identity.realmId && recording.optString("storeId") == identity.storeId) ||
        (action.optString("realmId") == identity.realmId && action.optString("storeId") == identity.storeId)
    }.filter {
      it.optString("actorId", identity.actorId) == identity.actorId &&
        it.optString("offlineAuthorizationId", identity.offlineAuthorizationId) == identity.offlineAuthorizationId
    }.filter { action ->
      val segment = action.stringOrNull("segmentId")?.let { segmentId ->
        root.getJSONArray("segments").jsonObjects().firstOrNull { it.optString("segmentId") == segmentId }
      }
      segment == null ||
        segment.stringOrNull("audioDeletedAt") == null ||
        segment.stringOrNull("receiptId") != null
    }.map { it.copy() }
  }

  /**
   * Applies a server response to the queued action with this operationId and removes the action.
   * An unknown operationId returns null and changes nothing. An update response is merged through
   * mergeServerSegment, a policy response replaces the stored policy, and other paths such as bind
   * are only dequeued. The manifest is reloaded before removing the action because both branches
   * save their own copy.
   */
  fun completeRemoteAction(operationId: String, response: JSONObject): JSONObject? = synchronized(globalLock) {
    val pending = loadLocked().getJSONArray("pendingActions").jsonObjects().firstOrNull { it.optString("operationId") == operationId } ?: return@synchronized null
    val result = when (pending.getString("path")) {
      "/audio/v1/update" -> mergeServerSegment(response.getJSONObject("segment"), allowOlderRevision = true)
      "/audio/v1/policy" -> {
        val policy = response.getJSONObject("policy")
        loadLocked().put("policy", policy.copy()).also(::saveLocked)
        null
      }
      else -> null
    }
    val root = loadLocked()
    root.getJSONArray("pendingActions").jsonObjects().firstOrNull { it.optString("operationId") == operationId }
      ?.let { root.getJSONArray("pendingActions").removeJsonObject(it) }
    saveLocked(root)
    result
  }

  /**
   * Copies server-owned fields onto the local segment. When the server record carries contentHash
   * or byteLength, they must equal the local values. A missing revision counts as equal to the
   * local one; a lower revision is a conflict, or with allowOlderRevision returns the local
   * segment untouched. state, protected and the audio fields are not among the copied keys.
   */
  fun mergeServerSegment(raw: JSONObject, allowOlderRevision: Boolean = false): JSONObject = synchronized(globalLock) {
    val root = loadLocked()
    val segmentId = raw.getString("segmentId")
    val local = requireSegment(root, segmentId)
    if (raw.has("contentHash")) require(raw.getString("contentHash") == local.optString("contentHash")) { "AUDIO_HASH_MISMATCH" }
    if (raw.has("byteLength")) require(raw.getLong("byteLength") == local.getLong("byteLength")) { "AUDIO_UPLOAD_CONFLICT" }
    val remoteRevision = raw.optInt("revision", local.getInt("revision"))
    if (remoteRevision < local.getInt("revision")) {
      if (allowOlderRevision) return@synchronized publicSegment(local)
      throw VoiceStorageException("REVISION_CONFLICT")
    }
    val fields = setOf(
      "processingState",
      "rawTranscript",
      "summaryDraft",
      "confirmedSummaryId",
      "confirmedAt",
      "confirmedActorId",
      "appliedRecordId",
      "appliedAt",
      "appliedReceiptId",
      "errorCode",
    )
    // A key present with JSON null is stored as JSONObject.NULL, so the server can clear a field.
    fields.forEach { key -> if (raw.has(key)) local.put(key, raw.opt(key) ?: JSONObject.NULL) }
    if (raw.has("revision")) local.put("revision", raw.getInt("revision"))
    saveLocked(root)
    publicSegment(local)
  }

  /**
   * Moves the caller's recordings from an intake draft onto a visit scope. A recording counts when
   * the caller may see it and it either still has this draft scope or was bound from this draft
   * before. Binding again to the same visit is accepted and queued again; a different visit throws
   * VOICE_SCOPE_ALREADY_BOUND before anything is saved. One /audio/v1/bind action names the first
   * bound recording.
   */
  fun bind(input: JSONObject, identity: Identity): JSONObject = synchronized(globalLock) {
    val root = loadLocked()
    val draftId = requireId(input.getString("intakeDraftId"), "VOICE_SCOPE_INVALID")
    val customerId = requireId(input.getString("customerId"), "VOICE_SCOPE_INVALID")
    val visitId = requireId(input.getString("visitId"), "VOICE_SCOPE_INVALID")
    val boundRecordings = mutableListOf<JSONObject>()
    for (recording in root.getJSONArray("recordings").jsonObjects()) {
      if (recording.optString("realmId") != identity.realmId ||
        recording.optString("storeId") != identity.storeId ||
        (recording.optString("actorId") != identity.actorId &&
          identity.actorRole !in setOf("director", "hq"))
      ) {
        continue
      }
      val scope = recording.getJSONObject("scope")
      // A recording bound from this draft before has the visit scope now; it still matches, so
      // that a bind to another visit meets the already-bound check below.
      if ((scope.optString("kind") != "intake_draft" ||
        scope.optString("intakeDraftId") != draftId) &&
        recording.optString("boundFromIntakeDraftId") != draftId
      ) {
        continue
      }
      val expected = JSONObject()
        .put("kind", "visit")
        .put("customerId", customerId)
        .put("visitId", visitId)
      // scopesEqual compares JSON text, and both objects are built in this method with the same
      // key order, so a rebind to the same visit matches.
      recording.optJSONObject("boundScope")?.let { previous ->
        if (!scopesEqual(previous, expected)) throw VoiceStorageException("VOICE_SCOPE_ALREADY_BOUND")
      }
      recording
        .put("scope", expected)
        .put("boundFromIntakeDraftId", draftId)
        .put("boundScope", expected.copy())
      boundRecordings.add(publicRecording(recording))
    }
    // With no matching recording nothing is queued or saved, but the requested visit scope is
    // still echoed back.
    if (boundRecordings.isEmpty()) {
      return@synchronized JSONObject()
        .put("recordings", JSONArray())
        .put("intakeDraftId", draftId)
        .put("scope", JSONObject().put("kind", "visit").put("customerId", customerId).put("visitId", visitId))
    }
    root.getJSONArray("pendingActions").put(
      JSONObject()
        .put("operationId", id("voice_operation"))
        .put("path", "/audio/v1/bind")
        .put("recordingId", boundRecordings.first().getString("recordingId"))
        .put("realmId", identity.realmId)
        .put("storeId", identity.storeId)
        .put("actorId", identity.actorId)
        .put("offlineAuthorizationId", identity.offlineAuthorizationId)
        .put(
          "input",
          JSONObject().put("intakeDraftId", draftId).put("customerId", customerId).put("visitId", visitId),
        )
        .put("createdAt", Instant.now().toString()),
    )
    saveLocked(root)
    JSONObject()
      .put("recordings", JSONArray(boundRecordings))
      .put("intakeDraftId", draftId)
      .put("scope", JSONObject().put("kind", "visit").put("customerId", customerId).put("visitId", visitId))
  }

  /**
   * Reads the retention policy or, with a non-empty input, replaces it. Replacing needs director
   * or hq. The input may be the policy itself or wrap it in retentionPolicy; days may be absent or
   * null. The new policy is stored and queued as /audio/v1/policy. Recordings keep the copy they
   * took when they started, so automatic deletion applies the new policy only to recordings
   * started afterwards.
   */
  fun policy(input: JSONObject?, identity: Identity): JSONObject = synchronized(globalLock) {
    val root = loadLocked()
    if (input != null && input.length() > 0) {
      if (identity.actorRole !in setOf("director", "hq")) throw IllegalArgumentException("ROLE_NOT_ALLOWED")
      val rawPolicy = input.optJSONObject("retentionPolicy") ?: input
      val retention = ConsultationRecordingPolicy.validateRetention(
        rawPolicy.getString("mode"),
        if (rawPolicy.has("days") && !rawPolicy.isNull("days")) rawPolicy.optInt("days") else null,
      )
      root.put("policy", retentionJson(retention))
      root.getJSONArray("pendingActions").put(
        JSONObject()
          .put("operationId", id("voice_operation"))
          .put("path", "/audio/v1/policy")
          .put("realmId", identity.realmId)
          .put("storeId", identity.storeId)
          .put("actorId", identity.actorId)
          .put("offlineAuthorizationId", identity.offlineAuthorizationId)
          .put("input", JSONObject().put("policy", retentionJson(retention)))
          .put("createdAt", Instant.now().toString()),
      )
      saveLocked(root)
    }
    JSONObject().put("policy", root.getJSONObject("policy").copy())
  }

  /**
   * Builds the manual delete request body for the server after checking locally that no target is
   * blocked. Nothing is saved here. saveDeletePreview stores a server preview together with such a
   * request.
   */
  fun deletePreviewRequest(input: JSONObject, identity: Identity): JSONObject = synchronized(globalLock) {
    val targets = input.optJSONArray("segments") ?: throw VoiceStorageException("VOICE_DELETE_TARGETS_REQUIRED")
    val server = JSONObject()
      .put("targets", targets.copy())
      .put("reason", input.getString("reason"))
      .put("mode", "manual")
    val root = loadLocked()
    val decision = deleteDecisionLocked(root, server, identity)
    if (decision.getJSONArray("blocked").length() != 0) throw VoiceStorageException("VOICE_DELETE_NOT_ALLOWED")
    server
  }

  /**
   * Builds the same request shape as deletePreviewRequest, but creates and stores the preview on
   * the device, for completeLocalDeleteApply to finish.
   */
  fun createLocalDeletePreview(input: JSONObject, identity: Identity): JSONObject = synchronized(globalLock) {
    val targets = input.optJSONArray("segments")
      ?: throw VoiceStorageException("VOICE_DELETE_TARGETS_REQUIRED")
    createLocalDeletePreviewLocked(
      JSONObject()
        .put("targets", targets.copy())
        .put("reason", input.getString("reason"))
        .put("mode", "manual"),
      identity,
    )
  }

  /**
   * Stores an automatic retention_policy preview covering every currently eligible segment, or
   * returns null when none is eligible.
   */
  fun createLocalAutomaticDeletePreview(identity: Identity): JSONObject? = synchronized(globalLock) {
    val request = automaticDeletePreviewRequest(identity) ?: return@synchronized null
    createLocalDeletePreviewLocked(request, identity)
  }

  /**
   * Callers must hold the lock. The preview expires LOCAL_DELETE_PREVIEW_SECONDS after creation
   * and keeps the full request, so the decision can be made again at apply time. The response
   * lists each target's public segment and the revision the apply must still match.
   */
  private fun createLocalDeletePreviewLocked(request: JSONObject, identity: Identity): JSONObject {
    val targets = request.getJSONArray("targets")
    val root = loadLocked()
    val decision = deleteDecisionLocked(root, request, identity)
    require(decision.getJSONArray("blocked").length() == 0) { "VOICE_DELETE_NOT_ALLOWED" }
    val previewId = id("voice_delete_preview")
    val expiresAt = Instant.now().plusSeconds(LOCAL_DELETE_PREVIEW_SECONDS).toString()
    val segments = JSONArray()
    val revisions = JSONObject()
    for ((segmentId, expectedRevision) in targetPairs(targets)) {
      segments.put(publicSegment(requireSegment(root, segmentId)))
      revisions.put(segmentId, expectedRevision)
    }
    root.getJSONArray("deletePreviews").put(
      JSONObject()
        .put("previewId", previewId)
        .put("source", "local")
        .put("realmId", identity.realmId)
        .put("storeId", identity.storeId)
        .put("actorId", identity.actorId)
        .put("offlineAuthorizationId", identity.offlineAuthorizationId)
        .put("expiresAt", expiresAt)
        .put("request", request),
    )
    saveLocked(root)
    return JSONObject()
      .put("previewId", previewId)
      .put("segments", segments)
      .put("expectedRevisions", revisions)
      .put("reason", request.getString("reason"))
      .put("expiresAt", expiresAt)
  }

  /**
   * Finishes a local preview without a server. It checks confirmation, ownership, expiry and the
   * delete decision again, then builds a receipt-shaped response and passes it to
   * completeDeleteApply. Each target's new revision is its expected revision plus one; for
   * example, a target expected at revision 4 is recorded at 5, which passes the greater-than check
   * there. deletedCount is dropped from the result.
   */
  fun completeLocalDeleteApply(input: JSONObject, identity: Identity): JSONObject = synchronized(globalLock) {
    require(input.optBoolean("confirmed", false)) { "VOICE_DELETE_CONFIRMATION_REQUIRED" }
    val previewId = requireId(input.getString("previewId"), "VOICE_DELETE_PREVIEW_INVALID")
    val root = loadLocked()
    val preview = root.getJSONArray("deletePreviews")
      .jsonObjects()
      .firstOrNull { it.optString("previewId") == previewId && it.optString("source") == "local" }
      ?: throw VoiceStorageException("VOICE_DELETE_PREVIEW_NOT_FOUND")
    require(preview.getString("realmId") == identity.realmId && preview.getString("storeId") == identity.storeId) {
      "AUDIO_SCOPE_MISMATCH"
    }
    require(
      preview.getString("actorId") == identity.actorId &&
        preview.getString("offlineAuthorizationId") == identity.offlineAuthorizationId,
    ) { "AUDIO_IDENTITY_MISMATCH" }
    require(Instant.parse(preview.getString("expiresAt")).isAfter(Instant.now())) { "VOICE_DELETE_PREVIEW_EXPIRED" }
    val request = preview.getJSONObject("request")
    // The decision is made again because segments may have changed since the preview; a changed
    // revision now blocks the apply.
    require(deleteDecisionLocked(root, request, identity).getJSONArray("blocked").length() == 0) {
      "REVISION_CONFLICT"
    }
    val revisions = JSONObject()
    val segmentIds = JSONArray()
    for ((segmentId, expectedRevision) in targetPairs(request.getJSONArray("targets"))) {
      segmentIds.put(segmentId)
      revisions.put(segmentId, expectedRevision + 1)
    }
    completeDeleteApply(
      JSONObject()
        .put("previewId", previewId)
        .put("deletionReceiptId", id("voice_deletion_receipt"))
        .put("segmentIds", segmentIds)
        .put("revisions", revisions)
        .put("deletedAt", Instant.now().toString()),
      identity,
    ).apply { remove("deletedCount") }
  }

  /**
   * Stores a server-issued preview under its previewId, replacing any entry with the same id. The
   * server's reason and its target pairs (segment id with expected revision, in the same order)
   * must equal the request that was sent, and the preview must not already have expired.
   */
  fun saveDeletePreview(serverPreview: JSONObject, request: JSONObject, identity: Identity): JSONObject = synchronized(globalLock) {
    val previewId = requireId(serverPreview.getString("previewId"), "VOICE_DELETE_PREVIEW_INVALID")
    val expiresAt = serverPreview.getString("expiresAt")
    require(Instant.parse(expiresAt).isAfter(Instant.now()))
    require(serverPreview.getString("reason") == request.getString("reason")) { "VOICE_DELETE_PREVIEW_INVALID" }
    require(targetPairs(serverPreview.getJSONArray("targets")) == targetPairs(request.getJSONArray("targets"))) {
      "VOICE_DELETE_PREVIEW_INVALID"
    }
    val root = loadLocked()
    val entry = JSONObject()
      .put("previewId", previewId)
      .put("source", "remote")
      .put("realmId", identity.realmId)
      .put("storeId", identity.storeId)
      .put("actorId", identity.actorId)
      .put("offlineAuthorizationId", identity.offlineAuthorizationId)
      .put("expiresAt", expiresAt)
      .put("request", request.copy())
    val previews = root.getJSONArray("deletePreviews")
    // previewsIndex finds the entry by object identity, since the list holds the very object that
    // was found.
    previews.jsonObjects().firstOrNull { it.optString("previewId") == previewId }?.let { previews.remove(previews.previewsIndex(it)) }
    previews.put(entry)
    saveLocked(root)
    serverPreview.copy()
  }

  /**
   * Walks segments in manifest order and tests each one alone as an automatic retention_policy
   * target at its current revision. Collection stops after 50 eligible targets, the most
   * targetPairs accepts. Segments the caller may not see are skipped before the decision, so
   * requireIdentity inside it does not throw for them.
   */
  fun automaticDeletePreviewRequest(identity: Identity): JSONObject? = synchronized(globalLock) {
    val root = loadLocked()
    val targets = JSONArray()
    root.getJSONArray("segments").jsonObjects().forEach { segment ->
      if (targets.length() >= 50) return@forEach
      val recording = findRecording(root, segment.getString("recordingId")) ?: return@forEach
      if (recording.optString("realmId") != identity.realmId ||
        recording.optString("storeId") != identity.storeId ||
        (recording.optString("actorId") != identity.actorId && identity.actorRole !in setOf("director", "hq"))
      ) {
        return@forEach
      }
      val request = JSONObject()
        .put(
          "targets",
          JSONArray().put(
            JSONObject()
              .put("segmentId", segment.getString("segmentId"))
              .put("expectedRevision", segment.getInt("revision")),
          ),
        )
        .put("reason", "retention_policy")
        .put("mode", "automatic")
      if (deleteDecisionLocked(root, request, identity).getJSONArray("blocked").length() == 0) {
        targets.put(request.getJSONArray("targets").getJSONObject(0))
      }
    }
    if (targets.length() == 0) return@synchronized null
    JSONObject()
      .put("targets", targets)
      .put("reason", "retention_policy")
      .put("mode", "automatic")
  }

  /**
   * Lists the caller's automatic previews that are ready to apply, as apply inputs with confirmed
   * set to true. An unexpired preview qualifies. An expired one qualifies too once
   * markDeleteApplyAttempt has stamped it, so an attempted apply can still be finished. An
   * unparsable expiresAt counts as expired.
   */
  fun pendingAutomaticDeleteApplies(identity: Identity): List<JSONObject> = synchronized(globalLock) {
    val root = loadLocked()
    root.getJSONArray("deletePreviews")
      .jsonObjects()
      .filter { preview ->
        preview.optString("realmId") == identity.realmId &&
          preview.optString("storeId") == identity.storeId &&
          preview.optString("actorId") == identity.actorId &&
          preview.optString("offlineAuthorizationId") == identity.offlineAuthorizationId &&
          preview.optJSONObject("request")?.optString("mode") == "automatic" &&
          (preview.has("applyAttemptedAt") || runCatching { Instant.parse(preview.getString("expiresAt")).isAfter(Instant.now()) }.getOrDefault(false))
      }
      .map { JSONObject().put("previewId", it.getString("previewId")).put("confirmed", true) }
  }

  /**
   * Checks an apply input against its stored preview, local or remote, and returns the body to
   * send. No state changes.
   */
  fun deleteApplyRequest(input: JSONObject, identity: Identity): JSONObject = synchronized(globalLock) {
    require(input.optBoolean("confirmed", false)) { "VOICE_DELETE_CONFIRMATION_REQUIRED" }
    val previewId = requireId(input.getString("previewId"), "VOICE_DELETE_PREVIEW_INVALID")
    val root = loadLocked()
    val preview = root.getJSONArray("deletePreviews").jsonObjects().firstOrNull { it.optString("previewId") == previewId }
      ?: throw VoiceStorageException("VOICE_DELETE_PREVIEW_NOT_FOUND")
    require(preview.getString("realmId") == identity.realmId && preview.getString("storeId") == identity.storeId) { "AUDIO_SCOPE_MISMATCH" }
    require(preview.getString("actorId") == identity.actorId && preview.getString("offlineAuthorizationId") == identity.offlineAuthorizationId) { "AUDIO_IDENTITY_MISMATCH" }
    require(
      preview.has("applyAttemptedAt") ||
        Instant.parse(preview.getString("expiresAt")).isAfter(Instant.now()),
    ) { "VOICE_DELETE_PREVIEW_EXPIRED" }
    require(deleteDecisionLocked(root, preview.getJSONObject("request"), identity).getJSONArray("blocked").length() == 0) { "VOICE_DELETE_NOT_ALLOWED" }
    JSONObject().put("previewId", previewId).put("confirmed", true)
  }

  /**
   * Stamps the first apply attempt; later calls keep the first time. After that, the expiry checks
   * in pendingAutomaticDeleteApplies and deleteApplyRequest no longer reject this preview. Only
   * actor and authorization are compared here, not realm and store.
   */
  fun markDeleteApplyAttempt(previewId: String, identity: Identity) = synchronized(globalLock) {
    val root = loadLocked()
    val preview = root.getJSONArray("deletePreviews")
      .jsonObjects()
      .firstOrNull { it.optString("previewId") == previewId }
      ?: throw VoiceStorageException("VOICE_DELETE_PREVIEW_NOT_FOUND")
    require(
      preview.getString("actorId") == identity.actorId &&
        preview.getString("offlineAuthorizationId") == identity.offlineAuthorizationId,
    ) { "AUDIO_IDENTITY_MISMATCH" }
    preview.put("applyAttemptedAt", preview.stringOrNull("applyAttemptedAt") ?: Instant.now().toString())
    saveLocked(root)
  }

  /**
   * Applies a deletion receipt to the preview it names. The receipt must list exactly the
   * preview's segment ids, each with a revision above the expected one, and the stored request
   * must still pass deleteDecisionLocked. Each target's file is deleted, a tombstone goes into
   * deletedSegments, and the segment stays in the manifest with audioDeletedAt and the new
   * revision. The preview is then removed and the response returned with deletedCount.
   */
  fun completeDeleteApply(response: JSONObject, identity: Identity): JSONObject = synchronized(globalLock) {
    val previewId = requireId(response.getString("previewId"), "VOICE_DELETE_PREVIEW_INVALID")
    val receiptId = requireId(response.getString("deletionReceiptId"), "VOICE_DELETE_RECEIPT_INVALID")
    val deletedAt = response.getString("deletedAt").also(Instant::parse)
    val root = loadLocked()
    val previews = root.getJSONArray("deletePreviews")
    val preview = previews.jsonObjects().firstOrNull { it.optString("previewId") == previewId }
      ?: throw VoiceStorageException("VOICE_DELETE_PREVIEW_NOT_FOUND")
    require(preview.getString("realmId") == identity.realmId && preview.getString("storeId") == identity.storeId) { "AUDIO_SCOPE_MISMATCH" }
    require(preview.getString("actorId") == identity.actorId && preview.getString("offlineAuthorizationId") == identity.offlineAuthorizationId) { "AUDIO_IDENTITY_MISMATCH" }
    val request = preview.getJSONObject("request")
    val targets = targetPairs(request.getJSONArray("targets"))
    val responseSegmentIds = (0 until response.getJSONArray("segmentIds").length()).map { response.getJSONArray("segmentIds").getString(it) }.toSet()
    val expectedSegmentIds = targets.map { it.first }.toSet()
    require(responseSegmentIds == expectedSegmentIds) { "VOICE_DELETE_RECEIPT_INVALID" }
    val revisions = response.getJSONObject("revisions")
    targets.forEach { (segmentId, expectedRevision) ->
      require(revisions.getInt(segmentId) > expectedRevision) { "VOICE_DELETE_RECEIPT_INVALID" }
    }
    // Expected revisions here are the preview's, so any segment edit between the preview and the
    // receipt fails with REVISION_CONFLICT.
    require(deleteDecisionLocked(root, request, identity).getJSONArray("blocked").length() == 0) { "REVISION_CONFLICT" }
    val deletedSegments = root.getJSONArray("deletedSegments")
    targets.forEach { (segmentId, _) ->
      val segment = requireSegment(root, segmentId)
      val file = segmentFile(segment)
      // A file that is already gone is accepted. One that exists but cannot be deleted aborts
      // before the manifest is saved, while files deleted earlier in the loop stay deleted.
      if (file.exists() && !file.delete()) throw VoiceStorageException("VOICE_STORAGE_FAILED")
      deletedSegments.put(
        JSONObject()
          .put("segmentId", segmentId)
          .put("recordingId", segment.getString("recordingId"))
          .put("contentHash", segment.opt("contentHash") ?: JSONObject.NULL)
          .put("revision", revisions.getInt(segmentId))
          .put("deletedAt", deletedAt)
          .put("deletionReceiptId", receiptId),
      )
      segment.put("audioDeletedAt", deletedAt).put("revision", revisions.getInt(segmentId))
    }
    previews.remove(previews.previewsIndex(preview))
    saveLocked(root)
    response.copy().put("deletedCount", targets.size)
  }

  /**
   * Returns one segment, provided the caller passes requireIdentity for its recording.
   */
  fun publicSegmentById(segmentId: String, identity: Identity): JSONObject = synchronized(globalLock) {
    val root = loadLocked()
    val segment = requireSegment(root, segmentId)
    val recording = findRecording(root, segment.getString("recordingId")) ?: throw VoiceStorageException("VOICE_RECORDING_NOT_FOUND")
    requireIdentity(recording, identity)
    publicSegment(segment)
  }

  // Seals or drops the segment left open when the process died during a recording.
  private fun recoverInterruptedLocked(root: JSONObject) {
    // Without an active recording there is nothing to recover, and the manifest is not rewritten.
    val activeId = root.stringOrNull("currentRecordingId") ?: return
    val recording = findRecording(root, activeId)
    val open = findOpenSegment(root, activeId)
    if (open != null) {
      // A segment file that cannot be read back is dropped like an empty one, as markCaptureFailure does.
      val scan = runCatching { crypto.scan(segmentFile(open), activeId, open.getString("segmentId"), true) }.getOrNull()
      // Example: readable frames of 4000 and 2000 bytes give byteLength 6000, blockCount 2 and
      // endSample equal to startSample + 3000.
      val byteLength = scan?.frames?.sumOf { it.plaintext.size.toLong() } ?: 0L
      if (scan == null || byteLength == 0L) {
        segmentFile(open).delete()
        root.getJSONArray("segments").removeJsonObject(open)
      } else {
        // Unlike markCaptureFailure, a recovered segment is sealed, so it becomes an upload
        // candidate. A tail that the scan reports as truncated is noted in errorCode.
        open
          .put("blockCount", scan.frames.size)
          .put("byteLength", byteLength)
          .put("endSample", open.getLong("startSample") + (byteLength / 2L))
          .put("contentHash", ConsultationRecordingCrypto.sha256(scan.frames))
          .put("endedAt", Instant.now().toString())
          .put("state", "sealed")
          .put("errorCode", if (scan.truncatedTail) "VOICE_INCOMPLETE_TAIL_RECOVERED" else JSONObject.NULL)
      }
    }
    // The recording may be missing from the list; currentRecordingId is cleared either way.
    recording?.put("state", "interrupted")?.put("stoppedAt", Instant.now().toString())?.put("stopReason", "VOICE_PROCESS_INTERRUPTED")
    root.put("currentRecordingId", JSONObject.NULL)
      .put("inputSilenced", false)
      .put("lastErrorCode", "VOICE_PROCESS_INTERRUPTED")
    saveLocked(root)
  }

  /**
   * Judges each target and does not throw just because one is blocked. It returns
   * eligibleSegmentIds, blocked entries with their codes, and totalBytes of the eligible segments.
   * It does throw for a bad reason or target list, an unknown segment or recording, or a caller
   * failing requireIdentity. Codes are checked in order: revision mismatch, audio already deleted,
   * automatic retention or manual role rules, then protection.
   */
  private fun deleteDecisionLocked(root: JSONObject, input: JSONObject, identity: Identity): JSONObject {
    val targets = parseTargets(input)
    val reason = input.getString("reason")
    // Reason length is counted in UTF-8 bytes; for example, 334 three-byte characters make 1002
    // bytes and fail.
    require(reason.isNotBlank() && reason.toByteArray(Charsets.UTF_8).size <= MAX_DELETE_REASON_BYTES) {
      "VOICE_DELETE_REASON_REQUIRED"
    }
    val automatic = input.optString("mode") == "automatic"
    val eligible = JSONArray()
    val blocked = JSONArray()
    var totalBytes = 0L
    for ((segmentId, expectedRevision) in targets) {
      val segment = requireSegment(root, segmentId)
      val recording = findRecording(root, segment.getString("recordingId")) ?: throw VoiceStorageException("VOICE_RECORDING_NOT_FOUND")
      requireIdentity(recording, identity)
      val code = when {
        segment.getInt("revision") != expectedRevision -> "REVISION_CONFLICT"
        segment.stringOrNull("audioDeletedAt") != null -> "VOICE_AUDIO_DELETED"
        // Automatic deletion judges against the policy copied onto the recording when it started,
        // not the current store policy.
        automatic -> {
          val policy = recording.getJSONObject("retentionPolicy")
          // Facts passed, in order: received state, receipt present, confirmation time, applied
          // record, applied receipt, protected, in progress (processing queued or running, or
          // upload pending), and in error (errorCode set or state error), followed by the
          // recording's retention.
          val facts = ConsultationRecordingPolicy.DeleteFacts(
            segment.optString("state") == "received",
            segment.stringOrNull("receiptId") != null,
            segment.stringOrNull("confirmedAt"),
            segment.stringOrNull("appliedRecordId") != null,
            segment.stringOrNull("appliedReceiptId") != null,
            segment.optBoolean("protected"),
            segment.optString("processingState") in setOf("queued", "processing") || segment.optString("state") == "upload_pending",
            segment.stringOrNull("errorCode") != null || segment.optString("state") == "error",
            ConsultationRecordingPolicy.Retention(
              policy.getString("mode"),
              policy.optInt("days").takeIf { policy.has("days") && !policy.isNull("days") },
            ),
          )
          if (ConsultationRecordingPolicy.automaticDeleteEligible(facts, Instant.now())) null else "VOICE_DELETE_NOT_ELIGIBLE"
        }
        else -> {
          val allowed = ConsultationRecordingPolicy.allowedToManuallyDelete(
            recording.getString("actorId"),
            identity.actorId,
            identity.actorRole,
          )
          if (!allowed) "ROLE_NOT_ALLOWED" else null
        }
      }
      // Protection is checked last, so a protected segment that also has a revision mismatch
      // reports REVISION_CONFLICT.
      val errorCode = code ?: if (segment.optBoolean("protected")) "VOICE_SEGMENT_PROTECTED" else null
      if (errorCode == null) {
        eligible.put(segmentId)
        totalBytes += segment.getLong("byteLength")
      } else {
        blocked.put(JSONObject().put("segmentId", segmentId).put("errorCode", errorCode))
      }
    }
    return JSONObject().put("eligibleSegmentIds", eligible).put("blocked", blocked).put("totalBytes", totalBytes)
  }

  /**
   * A missing targets array, or one outside 1 to 50 entries, gives VOICE_DELETE_TARGETS_REQUIRED.
   */
  private fun parseTargets(input: JSONObject): List<Pair<String, Int>> {
    val targets = input.optJSONArray("targets") ?: throw VoiceStorageException("VOICE_DELETE_TARGETS_REQUIRED")
    require(targets.length() in 1..50) { "VOICE_DELETE_TARGETS_REQUIRED" }
    return targetPairs(targets)
  }

  /**
   * Returns (segmentId, expectedRevision) pairs in input order, with ids trimmed and checked by
   * requireId; a repeated id rejects the whole list. The same pairs are used to compare a server
   * preview with the request that produced it.
   */
  private fun targetPairs(targets: JSONArray): List<Pair<String, Int>> {
    require(targets.length() in 1..50) { "VOICE_DELETE_TARGETS_REQUIRED" }
    val parsed = (0 until targets.length()).map {
      val target = targets.getJSONObject(it)
      requireId(target.getString("segmentId"), "VOICE_SEGMENT_NOT_FOUND") to target.getInt("expectedRevision")
    }
    require(parsed.map { it.first }.toSet().size == parsed.size) { "VOICE_DELETE_TARGETS_REQUIRED" }
    return parsed
  }

  /**
   * Adds an open segment to the manifest without saving it; appendPcm saves after writing the
   * first block. Start sample and sequence continue from the recording's existing segments in the
   * same way as in beginSegment.
   */
  private fun createSegmentLocked(root: JSONObject, recordingId: String, sampleRate: Int): JSONObject {
    val segments = segmentsFor(root, recordingId)
    val startSample = segments.maxOfOrNull { it.optLong("endSample", 0L) } ?: 0L
    val sequence = segments.maxOfOrNull { it.optInt("sequence", -1) }?.plus(1) ?: 0
    val segment = JSONObject()
      .put("segmentId", id("voice_segment"))
      .put("recordingId", recordingId)
      .put("sequence", sequence)
      .put("startSample", startSample)
      .put("endSample", startSample)
      .put("sampleRate", sampleRate)
      .put("channels", 1)
      .put("codec", "pcm_s16le")
      .put("startedAt", Instant.now().toString())
      .put("endedAt", JSONObject.NULL)
      .put("byteLength", 0L)
      .put("contentHash", JSONObject.NULL)
      .put("state", INTERNAL_CAPTURE_OPEN)
      .put("receiptId", JSONObject.NULL)
      .put("pcAcknowledgedAt", JSONObject.NULL)
      .put("protected", false)
      .put("revision", 1)
      .put("processingState", "engine_required")
      .put("rawTranscript", JSONObject.NULL)
      .put("summaryDraft", JSONObject.NULL)
      .put("confirmedSummaryId", JSONObject.NULL)
      .put("confirmedAt", JSONObject.NULL)
      .put("confirmedActorId", JSONObject.NULL)
      .put("appliedRecordId", JSONObject.NULL)
      .put("appliedAt", JSONObject.NULL)
      .put("appliedReceiptId", JSONObject.NULL)
      .put("audioDeletedAt", JSONObject.NULL)
      .put("errorCode", JSONObject.NULL)
      .put("storageName", "block_" + UUID.randomUUID() + ".bcv")
      .put("blockCount", 0)
    root.getJSONArray("segments").put(segment)
    return segment
  }

  /**
   * Turns a capture_open segment into sealed; a segment in any other state is left alone. The file
   * is scanned in strict mode, and its frames must add up to byteLength before the hash is taken
   * from them. The manifest is saved before ConsultationRecordingTransferSignal.saved() is called.
   */
  private fun sealSegmentLocked(root: JSONObject, segment: JSONObject) {
    if (segment.optString("state") != INTERNAL_CAPTURE_OPEN) return
    val byteLength = segment.getLong("byteLength")
    ConsultationRecordingPolicy.validateSegmentSize(byteLength)
    val scan = crypto.scan(segmentFile(segment), segment.getString("recordingId"), segment.getString("segmentId"), false)
    require(scan.frames.sumOf { it.plaintext.size.toLong() } == byteLength) { "VOICE_STORAGE_AUTH_FAILED" }
    segment
      .put("contentHash", ConsultationRecordingCrypto.sha256(scan.frames))
      .put("endedAt", Instant.now().toString())
      .put("state", "sealed")
    saveLocked(root)
    ConsultationRecordingTransferSignal.saved()
  }

  /**
   * Reads the manifest on every call. When readEncryptedJson returns null, a new empty root is
   * written and returned. Missing pendingActions, deletePreviews and engine keys are filled in
   * memory and reach disk with the next save. Any other failure, including the version check's
   * IllegalArgumentException, becomes VOICE_STORAGE_AUTH_FAILED; a VoiceStorageException is
   * rethrown unchanged.
   */
  private fun loadLocked(): JSONObject {
    val bytes = crypto.readEncryptedJson(manifestFile, MANIFEST_AAD) ?: return emptyRoot().also(::saveLocked)
    return try {
      JSONObject(String(bytes, Charsets.UTF_8)).apply {
        require(getInt("version") == 1) { "VOICE_STORAGE_VERSION_UNSUPPORTED" }
        if (!has("pendingActions")) put("pendingActions", JSONArray())
        if (!has("deletePreviews")) put("deletePreviews", JSONArray())
        if (!has("engine")) put("engine", JSONObject().put("state", "engine_required"))
      }
    } catch (error: VoiceStorageException) {
      throw error
    } catch (error: Exception) {
      throw VoiceStorageException("VOICE_STORAGE_AUTH_FAILED", error)
    }
  }

  /**
   * Serializes the whole root and hands it to writeEncryptedJsonAtomic. Callers hold globalLock
   * and pass the root they loaded, because each save replaces the entire manifest.
   */
  private fun saveLocked(root: JSONObject) {
    crypto.writeEncryptedJsonAtomic(manifestFile, MANIFEST_AAD, root.toString().toByteArray(Charsets.UTF_8))
  }

  /**
   * The starting manifest: version 1, retention mode off with no days, empty lists, no active
   * recording, input not silenced and engine_required.
   */
  private fun emptyRoot(): JSONObject = JSONObject()
    .put("version", 1)
    .put("policy", retentionJson(ConsultationRecordingPolicy.Retention("off", null)))
    .put("recordings", JSONArray())
    .put("segments", JSONArray())
    .put("deletedSegments", JSONArray())
    .put("pendingActions", JSONArray())
    .put("deletePreviews", JSONArray())
    .put("currentRecordingId", JSONObject.NULL)
    .put("inputSilenced", false)
    .put("lastErrorCode", JSONObject.NULL)
    .put("engine", JSONObject().put("state", "engine_required"))

  /**
   * The recording must be the current one, and also present in the list.
   */
  private fun requireActiveRecording(root: JSONObject, recordingId: String): JSONObject {
    if (root.stringOrNull("currentRecordingId") != recordingId) throw VoiceStorageException("VOICE_RECORDING_NOT_ACTIVE")
    return findRecording(root, recordingId) ?: throw VoiceStorageException("VOICE_RECORDING_NOT_FOUND")
  }

  /**
   * Throws AUDIO_SCOPE_MISMATCH outside the caller's realm or store, and ROLE_NOT_ALLOWED for
   * another actor's recording unless the caller is director or hq.
   */
  private fun requireIdentity(recording: JSONObject, identity: Identity) {
    if (recording.optString("realmId") != identity.realmId || recording.optString("storeId") != identity.storeId) {
      throw VoiceStorageException("AUDIO_SCOPE_MISMATCH")
    }
    if (recording.optString("actorId") != identity.actorId &&
      identity.actorRole !in setOf("director", "hq")
    ) {
      throw VoiceStorageException("ROLE_NOT_ALLOWED")
    }
  }

  private fun findRecording(root: JSONObject, recordingId: String): JSONObject? =
    root.getJSONArray("recordings").jsonObjects().firstOrNull { it.optString("recordingId") == recordingId }

  private fun requireSegment(root: JSONObject, segmentId: String): JSONObject =
    root.getJSONArray("segments").jsonObjects().firstOrNull { it.optString("segmentId") == segmentId }
      ?: throw VoiceStorageException("VOICE_SEGMENT_NOT_FOUND")

  /**
   * Optimistic check: the caller must name the revision it last saw, otherwise the call throws
   * REVISION_CONFLICT.
   */
  private fun requireExpectedSegment(root: JSONObject, input: JSONObject): JSONObject {
    val segment = requireSegment(root, requireId(input.getString("segmentId"), "VOICE_SEGMENT_NOT_FOUND"))
    require(segment.getInt("revision") == input.getInt("expectedRevision")) { "REVISION_CONFLICT" }
    return segment
  }

  /**
   * The capture methods keep at most one capture_open segment per recording, so the first match is
   * the open one.
   */
  private fun findOpenSegment(root: JSONObject, recordingId: String): JSONObject? =
    root.getJSONArray("segments").jsonObjects().firstOrNull { it.optString("recordingId") == recordingId && it.optString("state") == INTERNAL_CAPTURE_OPEN }

  private fun segmentsFor(root: JSONObject, recordingId: String): List<JSONObject> =
    root.getJSONArray("segments").jsonObjects().filter { it.optString("recordingId") == recordingId }

  /**
   * storageName is generated by the store as block_ plus a UUID, so it never contains a path
   * separator.
   */
  private fun segmentFile(segment: JSONObject): File = File(directory, segment.getString("storageName"))

  /**
   * The copy goes through JSON text, so edits to the result do not reach the manifest.
   */
  private fun publicRecording(source: JSONObject): JSONObject {
    val result = source.copy()
    result.remove("actorRole")
    result.remove("stopReason")
    result.remove("sampleRate")
    result.remove("boundScope")
    result.remove("boundFromIntakeDraftId")
    return result
  }

  /**
   * capture_open is shown as sealed, and entries lacking audioDeletedAt or confirmedActorId get
   * explicit nulls.
   */
  private fun publicSegment(source: JSONObject): JSONObject {
    val result = source.copy()
    result.remove("storageName")
    result.remove("blockCount")
    if (!result.has("audioDeletedAt")) result.put("audioDeletedAt", JSONObject.NULL)
    if (!result.has("confirmedActorId")) result.put("confirmedActorId", JSONObject.NULL)
    if (result.optString("state") == INTERNAL_CAPTURE_OPEN) result.put("state", "sealed")
    return result
  }

  /**
   * Passes on only the state key; an unknown state throws instead of being returned.
   */
  private fun JSONObject.publicEngine(): JSONObject {
    val state = optString("state", "engine_required")
    require(state in setOf("engine_required", "ready", "error")) { "VOICE_ENGINE_STATE_INVALID" }
    return JSONObject().put("state", state)
  }

  /**
   * Rebuilds the scope from its known keys, with trimmed and checked ids, so stored scopes have a
   * fixed key order that scopesEqual can compare as text.
   */
  private fun validateScope(source: JSONObject): JSONObject = when (source.optString("kind")) {
    "visit" -> JSONObject()
      .put("kind", "visit")
      .put("customerId", requireId(source.getString("customerId"), "VOICE_SCOPE_INVALID"))
      .put("visitId", requireId(source.getString("visitId"), "VOICE_SCOPE_INVALID"))
    "intake_draft" -> JSONObject().put("kind", "intake_draft").put("intakeDraftId", requireId(source.getString("intakeDraftId"), "VOICE_SCOPE_INVALID"))
    else -> throw VoiceStorageException("VOICE_SCOPE_INVALID")
  }

  /**
   * Compares serialized text, so two scopes with the same keys in a different order count as
   * different.
   */
  private fun scopesEqual(left: JSONObject, right: JSONObject): Boolean = left.toString() == right.toString()

  /**
   * The limit counts UTF-16 chars (String.length), not bytes.
   */
  private fun boundedText(input: JSONObject, key: String): String = input.getString(key).also {
    require(it.isNotBlank() && it.length <= MAX_TEXT_CHARS) { "VOICE_TEXT_INVALID" }
  }

  /**
   * Trims, then accepts 3 to 200 characters with no slash, backslash or "..". For example, "  ab
   * " trims to "ab" and fails the length check.
   */
  private fun requireId(value: String, code: String): String {
    val clean = value.trim()
    if (clean.length !in 3..200 || clean.contains('/') || clean.contains('\\') || clean.contains("..")) {
      throw VoiceStorageException(code)
    }
    return clean
  }

  /**
   * days becomes JSON null when the retention has none.
   */
  private fun retentionJson(value: ConsultationRecordingPolicy.Retention): JSONObject =
    JSONObject().put("version", 1).put("mode", value.mode).put("days", value.days ?: JSONObject.NULL)

  private fun JSONArray.jsonObjects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

  /**
   * Matches by object identity and removes the first hit; if the object is absent, nothing
   * happens.
   */
  private fun JSONArray.removeJsonObject(target: JSONObject) {
    for (index in 0 until length()) if (getJSONObject(index) === target) {
      remove(index)
      return
    }
  }

  /**
   * Deep copies made through JSON text.
   */
  private fun JSONObject.copy(): JSONObject = JSONObject(toString())
  private fun JSONArray.copy(): JSONArray = JSONArray(toString())
  /**
   * Like removeJsonObject, matches by identity, but throws VOICE_DELETE_PREVIEW_NOT_FOUND when the
   * object is absent.
   */
  private fun JSONArray.previewsIndex(target: JSONObject): Int {
    for (index in 0 until length()) if (getJSONObject(index) === target) return index
    throw VoiceStorageException("VOICE_DELETE_PREVIEW_NOT_FOUND")
  }
  /**
   * For example, id("voice_segment") gives voice_segment_ followed by a random UUID.
   */
  private fun id(prefix: String): String = "${prefix}_${UUID.randomUUID()}"
  /**
   * Treats a missing key, JSON null, blank text and the literal text "null" all as absent.
   */
  private fun JSONObject.stringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotBlank() && it != "null" } else null

  companion object {
    private const val DIRECTORY_NAME = "consultation-voice"
    private const val MANIFEST_NAME = "manifest.bcm"
    private const val MANIFEST_AAD = "bc-consultation-recording-manifest-v1"
    private const val PCM_BYTES_PER_SAMPLE = 2
    private const val MAX_TEXT_CHARS = 200_000
    private const val MAX_DELETE_REASON_BYTES = 1_000
    private const val INTERNAL_CAPTURE_OPEN = "capture_open"
    /**
     * Ten minutes, in seconds.
     */
    private const val LOCAL_DELETE_PREVIEW_SECONDS = 10L * 60L

    /**
     * Volatile, so the unlocked first read in get sees a fully constructed store.
     */
    @Volatile
    private var instance: ConsultationRecordingStore? = null
    /**
     * One lock for the class, shared by every instance including those from openForTest, so calls
     * on different stores also run one at a time.
     */
    private val globalLock = Object()

    /**
     * Double-checked creation: the second null check under the lock stops two threads from both
     * building a store. The application context is kept, so no shorter-lived Context is retained.
     */
    fun get(context: Context): ConsultationRecordingStore =
      instance ?: synchronized(globalLock) {
        instance ?: ConsultationRecordingStore(context.applicationContext).also { instance = it }
      }

    /**
     * Bypasses the shared instance; init still creates the directory and recovers any interrupted
     * recording there.
     */
    internal fun openForTest(directory: File, crypto: ConsultationRecordingCrypto): ConsultationRecordingStore =
      ConsultationRecordingStore(directory, crypto)
  }
}
