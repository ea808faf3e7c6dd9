/*
 * Runs the consultation voice recorder end to end against a simulated microphone (AndroidOs) and
 * the hub. The tests cover stop, list and play, chunked upload with the hub's receipt, deletes by
 * preview then apply (remote and local), retention after confirmation with and without the hub,
 * background flush, binding an intake draft, and recovery of a capture left open. Each test signs
 * in through Page, then capture or record starts recording and waits on os.captured, the running
 * count of bytes the fake microphone has delivered. ShadowLinuxRename is installed for every test
 * in the class.
 */
package kr.co.branonia.charting.demo

import android.Manifest
import android.app.NotificationManager
import android.os.Looper
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import kr.co.branonia.charting.demo.console.AndroidOs
import kr.co.branonia.charting.demo.console.ShadowLinuxRename
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLinuxRename::class])
class RecordingTest {
    private val page: Page
    private val os: AndroidOs

    init {
        page = Page()
        os = AndroidOs()
    }

    @After
    fun stop() {
        // try/finally lets page.close, which stops the hub, still run when os.close throws.
        try {
            os.close()
        } finally {
            page.close()
        }
    }

    /**
     * Does the same steps as Page.signIn, but for a chosen staff member and with the resume
     * optional. Tests that pass false call hubLocalResume themselves later, for example after
     * recording and before the upload.
     */
    private fun signIn(resume: Boolean, staffId: String = "staff_therapist") {
        page.pair()
        page.send("hubStaffDirectory")
        page.send("hubSetPin", JSONObject().put("staffId", staffId).put("pin", "135790"))
        page.send("hubSignIn", JSONObject().put("staffId", staffId).put("pin", "135790"))
        if (resume) assertEquals(true, page.send("hubLocalResume").getBoolean("ok"))
    }

    /** Starts recording [scope] and waits until at least [bytes] came from the microphone. */
    private fun capture(bytes: Long, scope: JSONObject = JSONObject().put("kind", "visit").put("customerId", "cust_001").put("visitId", "visit_001")) {
        // Granting the permission directly means no prompt is needed, so an earlier "deny" answer
        // does not block this start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val started = page.send("voiceStart", JSONObject().put("scope", scope))
        // The whole answer is the failure message, so an error code shows up when the start is
        // refused.
        assertEquals(started.toString(), "recording", started.optJSONObject("data")?.getJSONObject("recording")?.getString("state"))
        // os.captured counts across every recording in the test, so a later call must ask for the
        // current total plus the new amount (see the second record call below).
        while (os.captured.get() < bytes) Thread.sleep(5)
    }

    /** Records until at least [bytes] came from the microphone, stops, and answers the stopped recording. */
    private fun record(bytes: Long): JSONObject {
        capture(bytes)
        // voiceStop answers the closed recording; its ok flag is asserted with the full answer as
        // the message.
        val stopped = page.send("voiceStop")
        assertTrue(stopped.toString(), stopped.getBoolean("ok"))
        return stopped.getJSONObject("data").getJSONObject("recording")
    }

    /**
     * Lists at most 10 segments; the tests here produce only a few.
     */
    private fun segments(): List<JSONObject> = page.send("voiceList", JSONObject().put("limit", 10))
        .getJSONObject("data").getJSONArray("segments").let { list -> (0 until list.length()).map(list::getJSONObject) }

    @Test
    fun aRecordingIsStoppedAndListedWithItsSealedSegment() {
        signIn(resume = false)
        val scope = JSONObject().put("kind", "visit").put("customerId", "cust_001").put("visitId", "visit_001")
        // The user refuses the microphone when asked.
        os.activity = page.activity
        // Nothing has granted the permission yet, so the start asks. The denial refuses it before
        // any recording exists, which is why the later listing holds exactly one segment.
        os.permissionAnswer = "deny"
        assertEquals("MICROPHONE_PERMISSION_REQUIRED", page.send("voiceStart", JSONObject().put("scope", scope)).getString("error"))
        // Asks for 16000 microphone bytes, so the sealed segment below must hold at least that
        // many.
        val stopped = record(16_000)
        assertEquals("stopped", stopped.getString("state"))
        val list = page.send("voiceList").getJSONObject("data")
        assertEquals(stopped.getString("recordingId"), list.getJSONArray("recordings").getJSONObject(0).getString("recordingId"))
        // The refused start made no segment, and the stop sealed the one segment that was open.
        val segment = segments().single()
        assertEquals("sealed", segment.getString("state"))
        assertTrue(segment.getLong("byteLength") >= 16_000)
        assertTrue(segment.getString("contentHash").startsWith("sha256:"))
        assertEquals(false, page.send("voiceStatus").getJSONObject("data").getBoolean("capturing"))
        // A later recording lists first, with its segment ahead of the earlier one's.
        val later = record(os.captured.get() + 16_000).getString("recordingId")
        assertEquals(later, page.send("voiceList").getJSONObject("data").getJSONArray("recordings").getJSONObject(0).getString("recordingId"))
        assertEquals(later, segments().first().getString("recordingId"))
        // Plays the earlier segment by its id. voicePlayStop then ends playback so it does not run
        // past the test.
        val playing = page.send("voicePlay", JSONObject().put("segmentId", segment.getString("segmentId")))
        assertEquals(playing.toString(), true, playing.getJSONObject("data").getBoolean("playing"))
        page.send("voicePlayStop")
    }

    @Test
    fun anUploadGetsTheHubsReceiptAndTheHubHoldsTheAudio() {
        signIn(resume = false)
        // Over one 256 KiB chunk, so the upload takes two.
        record(300_000)
        // Resumes only now, after recording, so the upload runs with the hub grant that
        // signIn(resume = false) skipped.
        page.send("hubLocalResume")
        val upload = page.send("voiceUpload").getJSONObject("data")
        val uploaded = upload.getJSONArray("uploaded").getJSONObject(0)
        assertEquals("received", uploaded.getString("state"))
        val segment = segments().single()
        assertEquals(uploaded.getString("receiptId"), segment.getString("receiptId"))
        // The hub reassembles the uploaded chunks. Matching both the length and the SHA-256 shows
        // that both chunks arrived complete and in order.
        val held = page.hub.audio.bytes(segment.getString("segmentId"))!!
        assertEquals(segment.getLong("byteLength"), held.size.toLong())
        // Builds the hash in the segment's own form: "sha256:" followed by the unpadded URL-safe
        // Base64 of the digest.
        val hash = "sha256:" + Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(held))
        assertEquals(segment.getString("contentHash"), hash)
        // A pendingCount of 0 means no upload is left queued.
        assertEquals(0, upload.getJSONObject("status").getInt("pendingCount"))
    }

    @Test
    fun aDeletePreviewAppliedRemovesTheAudioHereAndAtTheHub() {
        signIn(resume = true)
        record(16_000)
        page.send("voiceUpload")
        val segment = segments().single()
        val segmentId = segment.getString("segmentId")
        // The target carries the revision just read from the listing, so the preview is bound to
        // the segment as last seen.
        val target = JSONObject().put("segmentId", segmentId).put("expectedRevision", segment.getInt("revision"))
        val preview = page.send("voiceDeletePreview", JSONObject()
            .put("segments", org.json.JSONArray().put(target)).put("reason", "customer asked")).getJSONObject("data")
        // "remote": the hub is reachable and holds the audio, so the hub takes part in the delete.
        // Compare the "local" source when the hub is stopped in a later test.
        assertEquals("remote", preview.getString("source"))
        // The apply names the preview by its id and must be confirmed.
        val applied = page.send("voiceDeleteApply", JSONObject()
            .put("previewId", preview.getString("previewId")).put("confirmed", true)).getJSONObject("data")
        assertEquals(segmentId, applied.getJSONArray("segmentIds").getString(0))
        val deleted = segments().single()
        // The segment is still listed, now with audioDeletedAt set, while the hub no longer
        // returns its bytes.
        assertTrue(!deleted.isNull("audioDeletedAt"))
        assertNull(page.hub.audio.bytes(segmentId))
    }

    /**
     * Adds the segment's id and current revision to the given fields. Each update answers a
     * segment with a new revision, so a chained update must pass the returned segment, as confirm
     * then mark_applied does below.
     */
    private fun update(segment: JSONObject, fields: JSONObject): JSONObject = page.send("voiceUpdate", fields
        .put("segmentId", segment.getString("segmentId")).put("expectedRevision", segment.getInt("revision"))).getJSONObject("data")

    @Test
    fun retentionDeletesAConfirmedAppliedSegmentThroughTheHubAndAloneWithoutIt() {
        signIn(resume = true, staffId = "staff_director")
        // The director sets the after_confirmation retention mode, and the change is pushed to the
        // hub once.
        val policy = page.send("voicePolicy", JSONObject().put("retentionPolicy", JSONObject().put("mode", "after_confirmation")))
        assertEquals(1, policy.getJSONObject("data").getJSONObject("remote").getInt("pushed"))
        // Produces one segment that is due for retention: record, upload, wait for the hub's
        // receipt, confirm, then mark applied. Answers the segment's id.
        fun due(): String {
            record(os.captured.get() + 16_000)
            page.send("voiceUpload")
            // The receipt can arrive in the background, so this polls. With limit 1 the listing
            // holds only the newest segment, which is the one just recorded.
            val received = page.await("voiceList", JSONObject().put("limit", 1)) { it.getJSONArray("segments").getJSONObject(0).optString("state") == "received" }
                .getJSONArray("segments").getJSONObject(0)
            val confirmed = update(received, JSONObject().put("action", "confirm").put("text", "rest").put("summaryId", "summary_1")).getJSONObject("segment")
            val applied = update(confirmed, JSONObject().put("action", "mark_applied").put("summaryId", "summary_1")
                .put("appliedRecordId", "record_1").put("appliedAt", "2026-12-16T12:00:00Z"))
            assertEquals(1, applied.getJSONObject("remote").getInt("pushed"))
            return received.getString("segmentId")
        }
        val online = due()
        // With the hub up, the status pull applies retention to the one due segment, and the hub
        // drops its audio.
        assertEquals(1, page.send("voiceStatusPull").getJSONObject("data").getJSONObject("retention").getInt("deleted"))
        assertNull(page.hub.audio.bytes(online))
        val offline = due()
        // With the hub stopped, the pull fails, yet the second due segment still has
        // audioDeletedAt set on the device.
        page.hub.stop()
        assertEquals("HUB_UNREACHABLE", page.send("voiceStatusPull").getString("error"))
        assertTrue(!segments().first { it.getString("segmentId") == offline }.isNull("audioDeletedAt"))
    }

    @Test
    fun aFlushedSegmentIsUploadedInTheBackgroundAndAnsweredAsReceived() {
        signIn(resume = true)
        capture(16_000)
        // The flush seals what has been captured so far while recording goes on. The upload then
        // happens in the background, which is why the listing is polled until some segment is
        // received.
        assertEquals(true, page.send("voiceFlush").getBoolean("ok"))
        val received = page.await("voiceList", JSONObject().put("limit", 10)) { list ->
            (0 until list.getJSONArray("segments").length()).any { list.getJSONArray("segments").getJSONObject(it).optString("state") == "received" }
        }
        // The capture must still be running after the flush. The stop that follows ends it.
        assertEquals(true, page.send("voiceStatus").getJSONObject("data").getBoolean("capturing"))
        page.send("voiceStop")
        assertTrue(received.getJSONArray("segments").length() >= 1)
    }

    @Test
    fun anotherActorsSignInStopsTheCaptureAndAnOfflineDeleteIsLocal() {
        signIn(resume = true)
        capture(16_000)
        // The director signs in while the therapist is recording. The poll waits until the newest
        // recording has left the "recording" state, and then asserts that it is "stopped".
        page.send("hubSetPin", JSONObject().put("staffId", "staff_director").put("pin", "135790"))
        page.send("hubSignIn", JSONObject().put("staffId", "staff_director").put("pin", "135790"))
        val stopped = page.await("voiceList", JSONObject()) { it.getJSONArray("recordings").getJSONObject(0).getString("state") != "recording" }
        assertEquals("stopped", stopped.getJSONArray("recordings").getJSONObject(0).getString("state"))

        // Resumes for the director before stopping the hub, so the preview and the apply below can
        // only be served locally.
        page.send("hubLocalResume")
        page.hub.stop()
        val segment = segments().first()
        val target = JSONObject().put("segmentId", segment.getString("segmentId")).put("expectedRevision", segment.getInt("revision"))
        val preview = page.send("voiceDeletePreview", JSONObject().put("segments", org.json.JSONArray().put(target)).put("reason", "customer asked")).getJSONObject("data")
        assertEquals("local", preview.getString("source"))
        val applied = page.send("voiceDeleteApply", JSONObject().put("previewId", preview.getString("previewId")).put("confirmed", true)).getJSONObject("data")
        assertEquals("local", applied.getString("source"))
        assertTrue(!segments().first().isNull("audioDeletedAt"))
    }

    @Test
    fun anUploadResumesAfterTheLastChunkTheHubHolds() {
        signIn(resume = false)
        record(300_000)
        page.send("hubLocalResume")
        // Sets the hub's refuseChunk to 1, so this first upload fails. The 300000 bytes span two
        // chunks. The retry posts only one chunk, counted through chunkPosts, because the hub
        // already holds the chunk that came before it.
        page.hub.audio.refuseChunk = 1
        assertEquals(false, page.send("voiceUpload").getBoolean("ok"))
        val before = page.hub.audio.chunkPosts
        assertEquals("received", page.send("voiceUpload").getJSONObject("data").getJSONArray("uploaded").getJSONObject(0).getString("state"))
        assertEquals(1, page.hub.audio.chunkPosts - before)
    }

    @Test
    fun anIntakeDraftBoundToAVisitIsPushedToTheHub() {
        signIn(resume = true)
        // An intake draft scope carries no customer or visit until voiceBind attaches them after
        // the upload.
        capture(16_000, JSONObject().put("kind", "intake_draft").put("intakeDraftId", "draft_1"))
        val recordingId = page.send("voiceStop").getJSONObject("data").getJSONObject("recording").getString("recordingId")
        page.send("voiceUpload")
        val bound = page.send("voiceBind", JSONObject().put("intakeDraftId", "draft_1").put("customerId", "cust_001").put("visitId", "visit_001"))
        // The bind is pushed to the hub once, and the hub's copy of the recording now carries the
        // visit in its scope.
        assertEquals(bound.toString(), 1, bound.getJSONObject("data").getJSONObject("remote").getInt("pushed"))
        assertEquals("visit_001", page.hub.audio.recordings[recordingId]!!.scope.getString("visitId"))
    }

    @Test
    fun aCaptureLeftOpenWithAnUnreadableSegmentIsClosedAtTheNextStart() {
        // Opens the store directly in a directory of its own, without the page. The identity
        // values only need to form a valid Identity.
        val directory = File(RuntimeEnvironment.getApplication().noBackupFilesDir, "voice-died")
        val crypto = ConsultationRecordingCrypto()
        val store = ConsultationRecordingStore.openForTest(directory, crypto)
        val identity = ConsultationRecordingStore.Identity("demo-shop", "store_main", "dev_abcdefgh", "staff_therapist", "offline_author_1", "therapist")
        val recordingId = store.startRecording(identity, JSONObject().put("kind", "visit").put("customerId", "cust_001").put("visitId", "visit_001"))
            .getString("recordingId")
        // Appends 3200 bytes, so an open segment file exists on disk.
        store.appendPcm(recordingId, 16_000, ByteArray(3_200))
        // The process dies mid-recording and the open segment's file is left unreadable.
        directory.listFiles { file -> file.name.endsWith(".bcv") }!!.single().writeBytes(ByteArray(64))
        // Reopening the store must close the capture that was left open, even though its segment
        // can no longer be read, so no recording is reported as current.
        val reopened = ConsultationRecordingStore.openForTest(directory, crypto)
        assertTrue(reopened.status().isNull("recording"))
    }

    @Test
    fun aStopWithNoCaptureRunningEndsTheServiceItStarts() {
        val app = RuntimeEnvironment.getApplication()
        // Asks the service to stop while no capture is running. The loop idles the main looper
        // until no started service is pending or 10 s pass, and then no notification may remain.
        ConsultationRecordingForegroundService.stop(app, "explicit_stop")
        val deadline = System.currentTimeMillis() + 10_000
        while (shadowOf(app).peekNextStartedService() != null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }
}
