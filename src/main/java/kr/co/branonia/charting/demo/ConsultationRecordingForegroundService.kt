/*
 * Runs microphone capture inside a foreground service, streaming 16-bit mono PCM into
 * ConsultationRecordingStore on one background thread until a stop is requested. The companion's
 * start sends an ACTION_START intent with a random request id and parks the caller's callback in a
 * map. The service answers that callback once through completeStart: with the store's recording
 * status once audio is flowing, or with a failure. A stop either sets a flag on the live instance
 * or sends ACTION_STOP. The capture loop sees the flag between reads and closes the segment, then
 * finishCapture hands one result to every waiting stop callback and stops the service.
 */
package kr.co.branonia.charting.demo

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.media.MediaRecorder
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

internal class ConsultationRecordingForegroundService : Service() {
    /**
     * One thread, so at most one captureLoop runs at a time and all reads and appends stay off the
     * main thread; as a daemon it does not hold the process open.
     */
    private val captureExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "bc-consultation-capture").apply {
            isDaemon = true
        }
    }
    /**
     * Written by requestStop from the main thread or a caller's thread, read by the capture thread
     * between reads, and reset in beginCapture.
     */
    private val stopRequested = AtomicBoolean(false)
    /**
     * Callbacks registered by the companion's stop with a recording id; finishCapture serves them
     * all with the same result.
     */
    private val stopCallbacks = CopyOnWriteArrayList<(Result<JSONObject>) -> Unit>()
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Set and cleared by the capture thread; onDestroy also releases it from the main thread.
     */
    private var audioRecord: AudioRecord? = null
    /**
     * Non-null from beginCapture until finishCapture; it rejects a second concurrent start and
     * backs isRecording.
     */
    private var recordingId: String? = null
    /**
     * True between startForeground and stopForegroundCompat, so promotion and demotion each happen
     * once.
     */
    private var promoted = false
    /** The newest command's start id: stopSelfResult stops the service only with that one. */
    @Volatile private var latestStartId = 0
    /**
     * The last reason given to requestStop; "explicit_stop" reaches the store as null, and any
     * other reason is passed through.
     */
    private var stopReason = "explicit_stop"

    override fun onCreate() {
        super.onCreate()
        // Lets the companion's stop and isRecording reach this instance directly.
        activeService = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Recorded first so finishCapture can stop with the newest id even when stops arrive
        // mid-capture.
        latestStartId = startId
        try {
            // Every command promotes first, even a stop or an invalid intent, because a service
            // launched with startForegroundService must call startForeground promptly.
            promoteToForeground()
        } catch (_: Exception) {
            completeStart(
                intent?.getStringExtra(EXTRA_REQUEST_ID),
                Result.failure(VoiceStorageException("VOICE_FOREGROUND_START_FAILED"))
            )
            // Stops only if no newer command has arrived since this one.
            stopSelfResult(startId)
            return START_NOT_STICKY
        }
        when (intent?.action) {
            ACTION_START -> beginCapture(intent, startId)
            ACTION_STOP -> requestStop(intent.getStringExtra(EXTRA_REASON) ?: "explicit_stop")
            else -> requestStop("VOICE_SERVICE_INVALID_INTENT")
        }
        // With no capture running, no capture loop will end the promoted service: it ends here.
        if (intent?.action != ACTION_START && recordingId == null) {
            stopForegroundCompat()
            stopSelfResult(startId)
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        if (activeService === this) {
            activeService = null
        }
        // The flag lets a running loop leave at its next check; the recorder and wake lock are
        // also released here in case the loop does not finish first.
        requestStop("VOICE_SERVICE_INTERRUPTED")
        runCatching { audioRecord?.release() }
        releaseWakeLock()
        captureExecutor.shutdownNow()
        super.onDestroy()
    }

    private fun beginCapture(intent: Intent, startId: Int) {
        val requestId = intent.getStringExtra(EXTRA_REQUEST_ID)
        val id = intent.getStringExtra(EXTRA_RECORDING_ID)
        // A request without both ids fails at once and gives up this start id.
        if (requestId.isNullOrBlank() || id.isNullOrBlank()) {
            completeStart(requestId, Result.failure(VoiceStorageException("VOICE_RECORDING_NOT_FOUND")))
            stopSelfResult(startId)
            return
        }
        if (recordingId != null) {
            // The running capture is left alone: only the new request fails, and the service is
            // not stopped.
            completeStart(requestId, Result.failure(VoiceStorageException("VOICE_RECORDING_ACTIVE")))
            return
        }
        // Set on the main thread before the task is queued, so a second start arriving right away
        // is rejected.
        recordingId = id
        // Clears a stop left over from an earlier capture so it does not end this one immediately.
        stopRequested.set(false)
        captureExecutor.execute { captureLoop(id, requestId, startId) }
    }

    private fun captureLoop(id: String, requestId: String, startId: Int) {
        var store: ConsultationRecordingStore? = null
        var terminalError: Exception? = null
        // The inner catch turns any Exception into a failed result after marking the store; the
        // outer catch handles any other Throwable, including one raised inside the inner catch,
        // and still finishes the capture before rethrowing.
        val stopped: Result<JSONObject> = try {
            try {
                // Wrapped so the caller receives the VOICE_STORAGE_UNAVAILABLE code instead of the
                // raw error.
                store = try {
                    ConsultationRecordingStore.get(this)
                } catch (error: Exception) {
                    throw VoiceStorageException("VOICE_STORAGE_UNAVAILABLE", error)
                }
                // Checked here because the permission can be revoked between requests;
                // createAudioRecord relies on this check.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    throw VoiceStorageException("MICROPHONE_PERMISSION_REQUIRED")
                }
                val prepared = createAudioRecord()
                val record = prepared.first
                val sampleRate = prepared.second
                audioRecord = record
                // The segment is opened with the rate that actually initialized, before any PCM is
                // appended.
                store.beginSegment(id, sampleRate)
                registerSilenceCallback(record, id, store)
                acquireWakeLock()
                record.startRecording()
                // startRecording can return without entering the recording state, so the state is
                // checked before success is reported.
                if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                    throw VoiceStorageException("VOICE_CAPTURE_START_FAILED")
                }
                // The start callback succeeds only once audio is flowing, with the "recording"
                // object from the store's status.
                completeStart(requestId, Result.success(store.status().getJSONObject("recording")))

                // For example, 16000 Hz gives a 1600-byte buffer, about 50 ms of audio.
                val buffer = ByteArray(captureBufferBytes(sampleRate))
                while (!stopRequested.get()) {
                    // The stop flag is checked only between reads, so a stop takes effect after
                    // the current read returns.
                    val read = record.read(buffer, 0, buffer.size, AudioRecord.READ_BLOCKING)
                    when {
                        read > 0 -> {
                            // A full read passes the buffer without copying; a partial read is cut
                            // to whole samples, so 1599 bytes becomes a 1598-byte copy.
                            val chunk = if (read == buffer.size) buffer else buffer.copyOf(read - read % 2)
                            store.appendPcm(id, sampleRate, chunk)
                        }
                        read == AudioRecord.ERROR_DEAD_OBJECT -> {
                            throw VoiceStorageException("VOICE_MICROPHONE_LOST")
                        }
                        // An empty read just loops back to recheck the stop flag.
                        read == 0 -> continue
                        else -> throw VoiceStorageException("VOICE_CAPTURE_READ_FAILED")
                    }
                }
                // The recorder and wake lock are freed before the store closes the segment.
                releaseCapture()
                val finalStore: ConsultationRecordingStore = store
                // A store failure or a null return becomes a failed Result, which is what the stop
                // callbacks receive.
                runCatching {
                    finalStore.stopRecording(
                        id,
                        "stopped",
                        stopReason.takeIf { it != "explicit_stop" }
                    ) ?: throw VoiceStorageException("VOICE_RECORDING_NOT_ACTIVE")
                }
            } catch (error: Exception) {
                terminalError = error
                // If the start callback was already answered, completeStart finds nothing to
                // remove and this does nothing.
                completeStart(requestId, Result.failure(error))
                val code = (error as? VoiceStorageException)?.codeName ?: "VOICE_CAPTURE_FAILED"
                // Errors from marking the failure are swallowed, so the original error is the one
                // reported.
                store?.let { runCatching { it.markCaptureFailure(id, code) } }
                releaseCapture()
                Result.failure(error)
            }
        } catch (error: Throwable) {
            releaseCapture()
            finishCapture(
                Result.failure(terminalError ?: VoiceStorageException("VOICE_CAPTURE_FAILED")),
                startId
            )
            throw error
        }
        finishCapture(stopped, startId)
    }

    private fun releaseCapture() {
        // Each step is wrapped so one failure does not skip the rest; a second call finds
        // audioRecord null and only clears the wake lock.
        runCatching { audioRecord?.stop() }
        runCatching { audioRecord?.release() }
        audioRecord = null
        releaseWakeLock()
    }

    private fun finishCapture(stopped: Result<JSONObject>, startId: Int) {
        // A stop delivered during the capture came with a newer start id than the capture's own.
        // It is read before recordingId is cleared, so a start accepted afterwards is newer still.
        val newest = maxOf(startId, latestStartId)
        // Every stop caller receives the same result. The list is cleared so no callback runs
        // twice. Under the list's lock, a stop call either joins this result or finds no recording.
        synchronized(stopCallbacks) {
            stopCallbacks.forEach { callback -> callback(stopped) }
            stopCallbacks.clear()
            recordingId = null
        }
        stopForegroundCompat()
        // A start accepted after this capture has a newer id, so this call leaves the service
        // running for it.
        stopSelfResult(newest)
    }

    /**
     * The permission is checked in captureLoop before this is called.
     */
    @SuppressLint("MissingPermission")
    private fun createAudioRecord(): Pair<AudioRecord, Int> {
        // Rates are tried in the policy's order, and the first recorder that initializes wins; a
        // rate with a non-positive minimum is skipped.
        ConsultationRecordingPolicy.supportedSampleRates.forEach { sampleRate ->
            val minimum = AudioRecord.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )
            if (minimum <= 0) {
                return@forEach
            }
            // The buffer is at least twice the platform minimum and at least one capture buffer:
            // with a minimum of 1280 at 16000 Hz, max(2560, 1600) gives 2560 bytes.
            val record = try {
                AudioRecord.Builder()
                    .setAudioSource(MediaRecorder.AudioSource.MIC)
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                            .build()
                    )
                    .setBufferSizeInBytes(maxOf(minimum * 2, captureBufferBytes(sampleRate)))
                    .build()
            } catch (_: Exception) {
                null
            }
            if (record?.state == AudioRecord.STATE_INITIALIZED) {
                return record to sampleRate
            }
            // A recorder that failed to initialize is released before the next rate is tried.
            runCatching { record?.release() }
        }
        // Reached only when no listed rate produced an initialized recorder.
        throw VoiceStorageException("VOICE_AUDIO_FORMAT_UNAVAILABLE")
    }

    private fun registerSilenceCallback(
        record: AudioRecord,
        id: String,
        store: ConsultationRecordingStore
    ) {
        // Recording callbacks with client silencing exist only from API 29, so older devices never
        // report silencing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return
        }
        // Callbacks arrive on the main thread's executor.
        record.registerAudioRecordingCallback(
            mainExecutor,
            object : AudioManager.AudioRecordingCallback() {
                override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>) {
                    // Only this recorder's own session decides whether the input is silenced.
                    val silenced = configs
                        .firstOrNull { config ->
                            config.clientAudioSessionId == record.audioSessionId
                        }
                        ?.isClientSilenced
                        ?: false
                    // If this session is missing from the list, the input is reported as not
                    // silenced.
                    store.setInputSilenced(id, silenced)
                }
            }
        )
    }

    private fun requestStop(reason: String) {
        // The reason is stored before the flag is raised; a later call replaces an earlier reason.
        stopReason = reason
        stopRequested.set(true)
    }

    private fun promoteToForeground() {
        if (promoted) {
            return
        }
        createNotificationChannel()
        // The microphone service type is declared from API 29; older releases pass 0.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            buildNotification(),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            } else {
                0
            }
        )
        promoted = true
    }

    private fun buildNotification(): Notification {
        // With no launch intent the notification simply has no content intent.
        val openIntent = packageManager.getLaunchIntentForPackage(packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val openPendingIntent = openIntent?.let {
            PendingIntent.getActivity(
                this,
                0,
                it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        // The notification's stop button sends ACTION_STOP with "notification_stop", which
        // onStartCommand passes to requestStop and on to the store.
        val stopPendingIntent = PendingIntent.getService(
            this,
            1,
            Intent(this, ConsultationRecordingForegroundService::class.java)
                .setAction(ACTION_STOP)
                .putExtra(EXTRA_REASON, "notification_stop"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("상담 녹음 중 · 화면이 꺼져도 계속됩니다.")
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOnlyAlertOnce(true)
            .setContentIntent(openPendingIntent)
            .addAction(0, "녹음 중지", stopPendingIntent)
            .build()
    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26; earlier releases post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "상담 녹음",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "사용자가 시작한 상담 녹음이 진행되는 동안 표시됩니다."
                setShowBadge(false)
            }
        )
    }

    private fun acquireWakeLock() {
        // Acquired once per capture; a lock already held is kept.
        if (wakeLock?.isHeld == true) {
            return
        }
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "$packageName:consultation-recording"
        ).apply {
            // Not reference counted, so the single release in releaseWakeLock frees it.
            setReferenceCounted(false)
            acquire()
        }
    }

    private fun releaseWakeLock() {
        wakeLock?.takeIf { it.isHeld }?.let { lock -> runCatching { lock.release() } }
        wakeLock = null
    }

    private fun stopForegroundCompat() {
        if (!promoted) {
            return
        }
        // The notification is removed together with the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE)
        promoted = false
    }

    companion object {
        private const val CHANNEL_ID = "consultation_recording"
        private const val NOTIFICATION_ID = 43185
        private const val ACTION_START =
            "kr.co.branonia.charting.demo.voice.START"
        private const val ACTION_STOP =
            "kr.co.branonia.charting.demo.voice.STOP"
        private const val EXTRA_REQUEST_ID = "requestId"
        private const val EXTRA_RECORDING_ID = "recordingId"
        private const val EXTRA_REASON = "reason"

        /**
         * Volatile because it is read from callers' threads and written on the main thread.
         */
        @Volatile
        private var activeService: ConsultationRecordingForegroundService? = null
        /**
         * Pending start callbacks keyed by request id; each is removed as it is delivered, so it
         * runs at most once.
         */
        private val callbacks = ConcurrentHashMap<String, (Result<JSONObject>) -> Unit>()

        internal fun start(
            context: Context,
            recordingId: String,
            callback: (Result<JSONObject>) -> Unit
        ) {
            // A start is refused unless the process lifecycle is at least STARTED, that is, some
            // activity is visible.
            val foreground = ProcessLifecycleOwner.get().lifecycle.currentState
                .isAtLeast(Lifecycle.State.STARTED)
            if (!foreground) {
                callback(Result.failure(VoiceStorageException("VOICE_FOREGROUND_REQUIRED")))
                return
            }
            val requestId = UUID.randomUUID().toString()
            // Stored before the intent is sent so the service can find it by request id.
            callbacks[requestId] = callback
            val intent = Intent(context, ConsultationRecordingForegroundService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_RECORDING_ID, recordingId)
                .putExtra(EXTRA_REQUEST_ID, requestId)
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (error: Exception) {
                // Removed on failure so the callback is answered only here.
                callbacks.remove(requestId)
                callback(Result.failure(VoiceStorageException("VOICE_FOREGROUND_START_FAILED", error)))
            }
        }

        internal fun stop(context: Context, reason: String) {
            val service = activeService
            // A live instance is signalled directly; otherwise an ACTION_STOP intent starts the
            // service, which finds no recording and stops itself, and any failure to send it is
            // ignored.
            if (service != null) {
                service.requestStop(reason)
            } else {
                runCatching {
                    context.startService(
                        Intent(context, ConsultationRecordingForegroundService::class.java)
                            .setAction(ACTION_STOP)
                            .putExtra(EXTRA_REASON, reason)
                    )
                }
            }
        }

        internal fun stop(
            _context: Context,
            recordingId: String,
            callback: (Result<JSONObject>) -> Unit
        ) {
            // The callback is added only while this recording id is active, under the same lock
            // finishCapture uses; otherwise it fails at once with VOICE_RECORDING_NOT_ACTIVE.
            activeService
                ?.takeIf { service ->
                    synchronized(service.stopCallbacks) {
                        service.recordingId == recordingId && service.stopCallbacks.add(callback)
                    }
                }
                ?.let { service ->
                    service.requestStop("explicit_stop")
                } ?: callback(
                    Result.failure(VoiceStorageException("VOICE_RECORDING_NOT_ACTIVE"))
                )
        }

        internal fun isRecording(): Boolean = activeService?.recordingId != null

        private fun completeStart(requestId: String?, result: Result<JSONObject>) {
            // Removing before invoking means a request is answered once; a null or already
            // answered id does nothing.
            requestId?.let { id -> callbacks.remove(id)?.invoke(result) }
        }

        // 1/20 s of 16-bit mono audio, rounded up to an even byte count.
        private fun captureBufferBytes(sampleRate: Int): Int {
            // For example, 22050 Hz gives 2205 bytes, which rounds to 2206; very low rates still
            // get at least 2 bytes.
            val twentiethSecond = (sampleRate * 2 / 20).coerceAtLeast(2)
            return twentiethSecond + twentiethSecond % 2
        }
    }
}
