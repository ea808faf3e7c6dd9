/*
 * Keeps the process in the foreground, holding a timed partial wake lock, while paired-sync work
 * tracked by the shared PairedSyncForegroundPolicy is still open. Callers bracket work with the
 * companion's begin and finish. begin records a generation token in the policy and starts the
 * service with it; onStartCommand then promotes to foreground, applies the policy's start decision
 * and asks the queue coordinator to drain. Every policy snapshot is applied on the main looper: if
 * operations remain, a deadline runnable and a wake lock are armed; if none remain, the lock is
 * released and the service tries to stop. The companion's activeService reference lets begin and
 * finish push fresh snapshots to an instance that is already running and promoted.
 */
package kr.co.branonia.charting.demo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

class PairedSyncForegroundService : Service() {
    companion object {
        private const val EXTRA_GENERATION = "kr.co.branonia.charting.demo.PAIRED_SYNC_GENERATION"
        private const val CHANNEL_ID = "paired_sync_foreground"
        private const val NOTIFICATION_ID = 43182
        private const val WAKE_LOCK_GRACE_MS = 1_000L
        @Volatile private var activeService: PairedSyncForegroundService? = null
        private val policy = PairedSyncForegroundPolicy()

        /**
         * Returns null without touching the policy while the app is not visible. Otherwise it
         * records a generation and starts the service with it. If the start throws an Exception,
         * the token is finished again so the policy does not count work that has no service behind
         * it. Errors that are not Exceptions are rethrown by both runCatching layers.
         */
        internal fun begin(context: Context): PairedSyncForegroundPolicy.Token? = runCatching {
            if (!isForegroundLaunchEligible()) return null
            val appContext = context.applicationContext
            val token = policy.begin(SystemClock.elapsedRealtime())
            val intent = Intent(appContext, PairedSyncForegroundService::class.java)
                .putExtra(EXTRA_GENERATION, token.generation)
            runCatching {
                ContextCompat.startForegroundService(appContext, intent)
                // An instance that is already promoted learns of the new token now, since
                // onStartCommand for this intent only runs later.
                notifyActiveService()
            }.onFailure { error ->
                if (error !is Exception) throw error
                policy.finish(token, SystemClock.elapsedRealtime())
                notifyActiveService()
                return null
            }
            token
        }.getOrElse { error ->
            if (error is Exception) null else throw error
        }

        /**
         * Every exception from the policy or the notification is swallowed, so callers can finish
         * unconditionally.
         */
        internal fun finish(context: Context, token: PairedSyncForegroundPolicy.Token?) {
            runCatching {
                policy.finish(token, SystemClock.elapsedRealtime())
                notifyActiveService()
            }
        }

        /**
         * Launching requires the process lifecycle to be at least STARTED, which means an activity
         * is visible; Android restricts starting a foreground service from the background.
         */
        private fun isForegroundLaunchEligible(): Boolean =
            ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

        /**
         * The identity and promoted checks are repeated inside the posted block because onDestroy
         * or stopForegroundCompat may run between posting and execution.
         */
        private fun notifyActiveService() {
            val service = activeService ?: return
            if (!service.promoted) return
            service.handler.post {
                if (activeService === service && service.promoted) {
                    service.applyPolicySnapshot(policy.snapshot(SystemClock.elapsedRealtime()))
                }
            }
        }
    }

    /**
     * Snapshot application, the deadline runnable and the lifecycle callbacks all run on this main
     * looper, so the instance fields below are only touched from one thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Maps each startId to the generation its intent carried, so onTimeout can expire the right
     * generation; entries are removed there.
     */
    private val startGenerations = linkedMapOf<Int, Long>()
    private var wakeLock: PowerManager.WakeLock? = null
    private var promoted = false
    /**
     * Newest startId; stopSelfResult with it stops the service only if no later start has arrived.
     * A value of 0 means onStartCommand has not run yet.
     */
    private var lastStartId = 0
    /**
     * Fires when the current snapshot's remaining time runs out and re-reads the policy; an
     * expired generation is then hard-timed-out by applyPolicySnapshot.
     */
    private val deadlineRunnable = Runnable {
        applyPolicySnapshot(policy.snapshot(SystemClock.elapsedRealtime()))
    }

    override fun onCreate() {
        super.onCreate()
        activeService = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        // A null intent or a missing extra yields generation 0.
        val generation = intent?.getLongExtra(EXTRA_GENERATION, 0L) ?: 0L
        startGenerations[startId] = generation
        // If promotion throws, this start's generation is hard-timed-out and only this startId is
        // stopped. The resulting snapshot is not applied, because the service never became
        // foreground.
        runCatching { promoteToForeground() }.onFailure { error ->
            if (error !is Exception) throw error
            policy.hardTimeout(startGenerations[startId] ?: 0L, SystemClock.elapsedRealtime())
            stopSelfResult(startId)
            return START_NOT_STICKY
        }
        applyPolicySnapshot(policy.serviceStartDecision(generation, SystemClock.elapsedRealtime()))
        // Drain failures are ignored; the foreground state already follows the policy regardless
        // of the drain.
        runCatching {
            PairedSyncQueueCoordinator.get(this).requestDrain(
                PairedSyncQueueCoordinator.Trigger(
                    PairedSyncQueueCoordinator.TriggerSource.FOREGROUND_SERVICE,
                ),
            )
        }
        return START_NOT_STICKY
    }

    /**
     * The system calls this when the foreground-service time limit for this type runs out. The
     * generation is expired, a retry job is scheduled so the queue resumes later, and this start
     * is stopped.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        applyPolicySnapshot(
            policy.hardTimeout(startGenerations.remove(startId) ?: 0L, SystemClock.elapsedRealtime()),
        )
        runCatching { PairedSyncQueueCoordinator.get(this).scheduleRetryJob() }
        stopSelf(startId)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // The identity check keeps a newer instance's registration from being cleared.
        if (activeService === this) activeService = null
        handler.removeCallbacks(deadlineRunnable)
        releaseWakeLock()
        super.onDestroy()
    }

    private fun promoteToForeground() {
        // Idempotent, so repeated starts reuse the notification that is already posted.
        if (promoted) return
        createNotificationChannel()
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            buildNotification(),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            } else {
                0
            },
        )
        promoted = true
    }

    /**
     * Pending deadlines are cleared first so at most one is scheduled. Example: with 5000 ms
     * remaining, the wake lock gets 6000 ms and the deadline fires after 5000 ms. With no time
     * left, the snapshot's generation is hard-timed-out and the resulting snapshot is applied in
     * its place.
     */
    private fun applyPolicySnapshot(snapshot: PairedSyncForegroundPolicy.Snapshot) {
        handler.removeCallbacks(deadlineRunnable)
        if (!snapshot.hasActiveOperations) {
            stopIfIdle()
            return
        }
        val now = SystemClock.elapsedRealtime()
        val delay = snapshot.remainingMs(now)
        if (delay <= 0L) {
            applyPolicySnapshot(policy.hardTimeout(snapshot.generation, now))
            return
        }
        acquireWakeLock(delay)
        handler.postDelayed(deadlineRunnable, delay)
    }

    private fun buildNotification(): Notification {
        // Tapping the notification brings the launcher activity to the front; if there is no
        // launch intent, the notification has no content intent.
        val contentIntent = packageManager.getLaunchIntentForPackage(packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            ?.let {
                PendingIntent.getActivity(
                    this, 0, it,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("PC 동기화를 마무리하는 중입니다.")
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOnlyAlertOnce(true)
            .setContentIntent(contentIntent)
            .build()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from Android O on; creating the same channel id again
        // is allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "PC 동기화",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "저장된 변경사항을 PC 허브로 전송하는 동안 표시됩니다."
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }

    private fun acquireWakeLock(durationMs: Long) {
        // The lock outlives the deadline by a one-second grace so the deadline runnable can renew
        // or release it. Example: 5000 ms becomes 6000 ms when MAX_DURATION_MS is larger.
        val timeout = durationMs.coerceAtMost(PairedSyncForegroundPolicy.MAX_DURATION_MS) + WAKE_LOCK_GRACE_MS
        // A lock that is already held is acquired again with the new timeout, which replaces the
        // old one because the lock is not reference counted.
        wakeLock?.takeIf { it.isHeld }?.let { lock ->
            runCatching { lock.acquire(timeout) }
            return
        }
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        val lock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "${packageName}:paired-sync",
        ).apply { setReferenceCounted(false) }
        runCatching { lock.acquire(timeout) }
        wakeLock = lock
    }

    private fun releaseWakeLock() {
        // A lock whose timeout has already expired is only dropped.
        wakeLock?.takeIf { it.isHeld }?.let { lock -> runCatching { lock.release() } }
        wakeLock = null
    }

    private fun stopForegroundCompat() {
        if (!promoted) return
        // Removes the notification; the service itself keeps running until a stopSelf call
        // succeeds.
        stopForeground(STOP_FOREGROUND_REMOVE)
        promoted = false
    }

    /**
     * Releases the lock, then tries to stop the latest start. The policy is re-read because begin
     * may have added work meanwhile, and idleServiceAction maps (stopped, still active) to an
     * action; any other action leaves the service as it is.
     */
    private fun stopIfIdle() {
        releaseWakeLock()
        if (lastStartId == 0) return
        val stopped = stopSelfResult(lastStartId)
        val latest = policy.snapshot(SystemClock.elapsedRealtime())
        val action = PairedSyncForegroundPolicy.idleServiceAction(
            stopped,
            latest.hasActiveOperations,
        )
        when (action) {
            PairedSyncForegroundPolicy.IdleServiceAction.STOP_FOREGROUND -> stopForegroundCompat()
            PairedSyncForegroundPolicy.IdleServiceAction.KEEP_FOREGROUND_FOR_ACTIVE_WORK ->
                applyPolicySnapshot(latest)
            else -> Unit
        }
    }
}
