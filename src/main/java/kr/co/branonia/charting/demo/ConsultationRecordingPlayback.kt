/*
 * Plays one stored consultation segment at a time as 16-bit mono PCM through an AudioTrack,
 * streaming it in chunks on a single daemon thread. play checks that nothing is active, looks up
 * the segment through ConsultationRecordingStore, and then hands the streaming to the executor.
 * stop raises a shared flag that both write loops poll. activeSegmentId, activeTrack and
 * stopRequested are shared between the caller and the playback thread, and the worker's finally
 * block resets them.
 */
package kr.co.branonia.charting.demo

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

internal object ConsultationRecordingPlayback {
    private val executor = Executors.newSingleThreadExecutor { task -> Thread(task, "bc-consultation-playback").apply { isDaemon = true } }
    private val stopRequested = AtomicBoolean(false)
    @Volatile private var activeSegmentId: String? = null
    @Volatile private var activeTrack: AudioTrack? = null

    fun play(context: Context, segmentId: String, identity: ConsultationRecordingStore.Identity, callback: (Result<JSONObject>) -> Unit) {
        // A second play call while a segment is active fails at once instead of waiting in a
        // queue.
        if (activeSegmentId != null) return callback(Result.failure(VoiceStorageException("VOICE_PLAYBACK_ACTIVE")))
        val store = ConsultationRecordingStore.get(context)
        val segment = try { store.publicSegmentById(segmentId, identity) } catch (error: Exception) { return callback(Result.failure(error)) }
        val sampleRate = segment.getInt("sampleRate")
        val minimum = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // getMinBufferSize returns a negative error code for an unsupported rate. In that case
        // playback is refused before any shared state changes.
        if (minimum <= 0) return callback(Result.failure(VoiceStorageException("VOICE_PLAYBACK_UNAVAILABLE")))
        stopRequested.set(false); activeSegmentId = segmentId
        executor.execute {
            var track: AudioTrack? = null
            try {
                // The buffer is at least 262,144 bytes (32768 * 8), or larger when the platform
                // minimum needs more.
                val playable = AudioTrack(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(), AudioFormat.Builder().setSampleRate(sampleRate).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build(), maxOf(minimum, 32768 * 8), AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE)
                track = playable
                if (playable.state != AudioTrack.STATE_INITIALIZED) throw VoiceStorageException("VOICE_PLAYBACK_UNAVAILABLE")
                // Success is reported only once, from the playback thread, as soon as playback
                // starts. Errors after this point are not sent to the callback, because
                // activeTrack is already set.
                activeTrack = playable; playable.play(); callback(Result.success(JSONObject().put("segmentId", segmentId).put("playing", true)))
                val total = segment.getLong("byteLength"); var offset = 0L
                while (!stopRequested.get() && offset < total) {
                    // Reads at most 64 KiB at a time; a 150,000-byte segment is read as 65,536,
                    // 65,536 and 18,928 bytes.
                    val chunk = store.readChunk(segmentId, offset, minOf(65_536L, total - offset).toInt())
                    var written = 0
                    while (!stopRequested.get() && written < chunk.size) {
                        val count = playable.write(chunk, written, chunk.size - written, AudioTrack.WRITE_BLOCKING)
                        // A zero or negative count, which is an error code, ends playback.
                        if (count <= 0) throw VoiceStorageException("VOICE_PLAYBACK_FAILED")
                        written += count
                    }
                    offset += chunk.size
                }
            } catch (error: Exception) { if (activeTrack == null) callback(Result.failure(error)) } finally {
                // Cleanup runs on every exit path, so a new play call is accepted only after this
                // track has been released.
                runCatching { track?.stop() }
                runCatching { track?.release() }
                activeTrack = null; activeSegmentId = null; stopRequested.set(false)
            }
        }
    }
    /**
     * Captures the id before raising the flag, so the reply names the segment being stopped, or
     * null when nothing is playing. The worker loop sees the flag and does the release itself.
     */
    fun stop(): JSONObject { val id = activeSegmentId; stopRequested.set(true); runCatching { activeTrack?.pause() }; return JSONObject().put("segmentId", id ?: JSONObject.NULL).put("playing", false) }
}
