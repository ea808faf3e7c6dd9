package kr.co.branonia.charting.demo

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Periodically asks the sync queue for a drain and re-renders the appointment widget, while a
 * widget is placed and no auth boundary has suspended the refresh.
 */
class AppointmentWidgetRefreshJob : JobService() {
    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile private var stopped = false

    override fun onStartJob(params: JobParameters): Boolean {
        stopped = false
        // The widget is re-rendered whatever the drain did; a rendering failure still finishes the job.
        val finish = {
            runCatching { AppointmentWidgetProvider.refresh(this) }
            if (!stopped) jobFinished(params, false)
        }
        return runCatching {
            val accepted = PairedSyncQueueCoordinator.get(this).requestDrain(
                PairedSyncQueueCoordinator.Trigger(PairedSyncQueueCoordinator.TriggerSource.WIDGET),
                completion = { finish() },
            )
            // A rejected drain never calls the completion, so the job is finished from the main thread.
            if (!accepted) mainHandler.post(finish)
            true
        }.getOrElse { error ->
            if (error !is Exception) throw error
            runCatching { AppointmentWidgetProvider.refresh(this) }
            false
        }
    }

    // The job is periodic, so the next period runs anyway.
    override fun onStopJob(params: JobParameters): Boolean {
        stopped = true
        return false
    }

    companion object {
        private const val JOB_ID = 43_185
        private const val PERIOD_MS = 30 * 60_000L
        private const val SUSPENDED = "refreshSuspended"

        /** Authentication restored: lifts the suspension and starts the refresh if a widget is placed. */
        fun schedule(context: Context) {
            AppointmentWidgetProvider.prefs(context).edit().putBoolean(SUSPENDED, false).commit()
            start(context)
        }

        /** An auth boundary: no refresh runs until [schedule], even if a widget is placed meanwhile. */
        fun cancel(context: Context) {
            AppointmentWidgetProvider.prefs(context).edit().putBoolean(SUSPENDED, true).commit()
            stop(context)
        }

        /** The widget's side: the first instance was placed, or authentication came back. */
        internal fun start(context: Context) {
            val app = context.applicationContext
            val scheduler = app.getSystemService(JobScheduler::class.java)
            if (AppointmentWidgetProvider.prefs(app).getBoolean(SUSPENDED, false) ||
                AppointmentWidgetProvider.instances(app).isEmpty()) return
            // Scheduling again would restart the period, so a pending job is left as it is.
            if (scheduler.getPendingJob(JOB_ID) != null) return
            scheduler.schedule(
                JobInfo.Builder(JOB_ID, ComponentName(app, AppointmentWidgetRefreshJob::class.java))
                    .setPeriodic(PERIOD_MS)
                    .setRequiresBatteryNotLow(true)
                    .build(),
            )
        }

        /** The last instance was removed. */
        internal fun stop(context: Context) {
            context.applicationContext.getSystemService(JobScheduler::class.java).cancel(JOB_ID)
        }
    }
}
