/*
 * Runs one paired-sync queue drain per scheduled job and reports completion using the
 * coordinator's reschedule decision. onStartJob counts the attempt and requests a drain whose
 * completion calls jobFinished; if the drain is rejected, the same call is posted to the main
 * thread instead. The stopped flag set in onStopJob suppresses jobFinished once the system has
 * already ended the job.
 */
package kr.co.branonia.charting.demo

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Handler
import android.os.Looper

class PairedSyncQueueJobService : JobService() {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Volatile so a write from onStopJob is seen by whichever thread runs the completion.
     */
    @Volatile private var stopped = false

    override fun onStartJob(params: JobParameters): Boolean {
        stopped = false
        return runCatching {
            val coordinator = PairedSyncQueueCoordinator.get(this)
            coordinator.noteJobAttempt()
            val accepted = coordinator.requestDrain(
                PairedSyncQueueCoordinator.Trigger(PairedSyncQueueCoordinator.TriggerSource.JOB),
                completion = {
                    if (!stopped) {
                        val retry = runCatching {
                            coordinator.shouldRescheduleJob()
                        }.getOrDefault(false)
                        jobFinished(params, retry)
                    }
                },
            )
            // A rejected drain never calls completion here, so the job is finished from the main
            // thread with the same retry decision.
            if (!accepted) {
                mainHandler.post {
                    if (!stopped) {
                        val retry = runCatching {
                            coordinator.shouldRescheduleJob()
                        }.getOrDefault(false)
                        jobFinished(params, retry)
                    }
                }
            }
            // Returning true keeps the job running until jobFinished. Any Exception before this
            // point returns false, so the job ends without being rescheduled.
            true
        }.getOrElse { error ->
            if (error is Exception) false else throw error
        }
    }

    override fun onStopJob(params: JobParameters): Boolean {
        stopped = true
        // The return value asks the system to reschedule, using the coordinator's decision; a
        // failure means no reschedule.
        return runCatching {
            PairedSyncQueueCoordinator.get(this).shouldRescheduleJob()
        }.getOrDefault(false)
    }
}
