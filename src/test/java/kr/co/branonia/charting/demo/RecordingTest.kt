package kr.co.branonia.charting.demo

import android.Manifest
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
        try {
            os.close()
        } finally {
            page.close()
        }
    }

    private fun signIn(resume: Boolean) {
        page.pair()
        page.send("hubStaffDirectory")
        page.send("hubSetPin", JSONObject().put("staffId", "staff_therapist").put("pin", "135790"))
        page.send("hubSignIn", JSONObject().put("staffId", "staff_therapist").put("pin", "135790"))
        if (resume) assertEquals(true, page.send("hubLocalResume").getBoolean("ok"))
    }

    /** Records until at least [bytes] came from the microphone, stops, and answers the stopped recording. */
    private fun record(bytes: Long): JSONObject {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val scope = JSONObject().put("kind", "visit").put("customerId", "cust_001").put("visitId", "visit_001")
        val started = page.send("voiceStart", JSONObject().put("scope", scope))
        assertEquals(started.toString(), "recording", started.optJSONObject("data")?.getJSONObject("recording")?.getString("state"))
        while (os.captured.get() < bytes) Thread.sleep(5)
        val stopped = page.send("voiceStop")
        assertTrue(stopped.toString(), stopped.getBoolean("ok"))
        return stopped.getJSONObject("data").getJSONObject("recording")
    }

    private fun segments(): List<JSONObject> = page.send("voiceList", JSONObject().put("limit", 10))
        .getJSONObject("data").getJSONArray("segments").let { list -> (0 until list.length()).map(list::getJSONObject) }

    @Test
    fun aRecordingIsStoppedAndListedWithItsSealedSegment() {
        signIn(resume = false)
        val scope = JSONObject().put("kind", "visit").put("customerId", "cust_001").put("visitId", "visit_001")
        assertEquals("MICROPHONE_PERMISSION_REQUIRED", page.send("voiceStart", JSONObject().put("scope", scope)).getString("error"))
        val stopped = record(16_000)
        assertEquals("stopped", stopped.getString("state"))
        val list = page.send("voiceList").getJSONObject("data")
        assertEquals(stopped.getString("recordingId"), list.getJSONArray("recordings").getJSONObject(0).getString("recordingId"))
        val segment = segments().single()
        assertEquals("sealed", segment.getString("state"))
        assertTrue(segment.getLong("byteLength") >= 16_000)
        assertTrue(segment.getString("contentHash").startsWith("sha256:"))
        assertEquals(false, page.send("voiceStatus").getJSONObject("data").getBoolean("capturing"))
        // A later recording lists first, with its segment ahead of the earlier one's.
        val later = record(os.captured.get() + 16_000).getString("recordingId")
        assertEquals(later, page.send("voiceList").getJSONObject("data").getJSONArray("recordings").getJSONObject(0).getString("recordingId"))
        assertEquals(later, segments().first().getString("recordingId"))
        val playing = page.send("voicePlay", JSONObject().put("segmentId", segment.getString("segmentId")))
        assertEquals(playing.toString(), true, playing.getJSONObject("data").getBoolean("playing"))
        page.send("voicePlayStop")
    }

    @Test
    fun anUploadGetsTheHubsReceiptAndTheHubHoldsTheAudio() {
        signIn(resume = false)
        // Over one 256 KiB chunk, so the upload takes two.
        record(300_000)
        page.send("hubLocalResume")
        val upload = page.send("voiceUpload").getJSONObject("data")
        val uploaded = upload.getJSONArray("uploaded").getJSONObject(0)
        assertEquals("received", uploaded.getString("state"))
        val segment = segments().single()
        assertEquals(uploaded.getString("receiptId"), segment.getString("receiptId"))
        val held = page.hub.audio.bytes(segment.getString("segmentId"))!!
        assertEquals(segment.getLong("byteLength"), held.size.toLong())
        val hash = "sha256:" + Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(held))
        assertEquals(segment.getString("contentHash"), hash)
        assertEquals(0, upload.getJSONObject("status").getInt("pendingCount"))
    }

    @Test
    fun aDeletePreviewAppliedRemovesTheAudioHereAndAtTheHub() {
        signIn(resume = true)
        record(16_000)
        page.send("voiceUpload")
        val segment = segments().single()
        val segmentId = segment.getString("segmentId")
        val target = JSONObject().put("segmentId", segmentId).put("expectedRevision", segment.getInt("revision"))
        val preview = page.send("voiceDeletePreview", JSONObject()
            .put("segments", org.json.JSONArray().put(target)).put("reason", "customer asked")).getJSONObject("data")
        assertEquals("remote", preview.getString("source"))
        val applied = page.send("voiceDeleteApply", JSONObject()
            .put("previewId", preview.getString("previewId")).put("confirmed", true)).getJSONObject("data")
        assertEquals(segmentId, applied.getJSONArray("segmentIds").getString(0))
        val deleted = segments().single()
        assertTrue(!deleted.isNull("audioDeletedAt"))
        assertNull(page.hub.audio.bytes(segmentId))
    }
}
