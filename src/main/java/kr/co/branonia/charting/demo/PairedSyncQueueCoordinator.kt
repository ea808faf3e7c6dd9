/*
 * Coordinates three persistent sync queues (generic paired batches, benefit items and appointment
 * items) behind one process-wide instance. Callers enqueue, query, retry or acknowledge through
 * it, and the mutating calls reschedule or cancel one shared JobScheduler retry job and may ask an
 * attached dispatcher to start a drain. The dispatcher then runs drainOnce, drainBenefit or
 * drainAppointment with a transport or exchange function, and each turns store and push outcomes
 * into a DrainResult. activeScope is volatile state shared by all of these and overwritten by many
 * entry points. retry, authenticationRestored and shouldRescheduleJob read it, so the benefit and
 * appointment queues are only retried or checked after some call has set a scope.
 */
package kr.co.branonia.charting.demo

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from get or forTest. Both pass just a context
 * and a generic store, so the benefit and appointment stores are always built from the same
 * context by the defaults.
 */
class PairedSyncQueueCoordinator private constructor(
    private val context: Context,
    private val store: PairedSyncQueueStore,
    private val benefits: BenefitSyncQueueStore = BenefitSyncQueueStore(context),
    private val appointments: AppointmentSyncQueueStore = AppointmentSyncQueueStore(context),
) {
    /**
     * requestDrain releases the foreground token inside the completion callback, and again when
     * dispatch returns false or throws.
     */
    interface DrainDispatcher {
        fun dispatch(trigger: Trigger, completion: (DrainResult) -> Unit): Boolean
    }

    data class Trigger(
        val source: TriggerSource,
        val allowStoreNetworkSwitch: Boolean = false,
    )

    enum class TriggerSource {
        ENQUEUE,
        FOREGROUND_SERVICE,
        JOB,
        MANUAL,
        AUTH_RESTORED,
        WIDGET,
    }

    enum class DrainResult {
        IDLE,
        COMPLETED,
        AWAITING_NETWORK,
        AWAITING_AUTH,
        REVIEW_REQUIRED,
    }

    /**
     * drainOnce uses currentScope both to pick the batch and to overwrite activeScope before
     * pushing.
     */
    interface Transport {
        val currentScope: PairedSyncQueueStore.QueueScope
        fun push(batch: PairedSyncQueueStore.PendingBatch): PushResult
    }

    sealed class PushResult {
        data class Success(
            val response: JSONObject,
            val commitFence: ((() -> Unit) -> Unit)? = null,
        ) : PushResult()
        data class Failure(val errorCode: String) : PushResult()
    }

    /**
     * activeScope stays null until enqueue with at least one operation, a scoped status or results
     * call, drainOnce, or one of the scope-taking benefit, appointment or recovery calls sets it.
     */
    @Volatile private var activeScope: PairedSyncQueueStore.QueueScope? = null
    @Volatile private var dispatcher: DrainDispatcher? = null

    fun attachDispatcher(value: DrainDispatcher) { dispatcher = value }
    fun activateScope(scope: PairedSyncQueueStore.QueueScope) { activeScope = scope }
    /**
     * The identity check stops a detaching dispatcher from clearing a newer one that was attached
     * after it.
     */
    fun detachDispatcher(value: DrainDispatcher) { if (dispatcher === value) dispatcher = null }

    fun enqueue(operations: JSONArray, lastPulledServerSeq: Long): JSONObject {
        // Only the first operation sets the scope. If the payload or its storeId is missing,
        // STORE-DEFAULT is used. An empty array leaves activeScope unchanged.
        operations.optJSONObject(0)?.let { first ->
            val payload = first.optJSONObject("payload")
            activeScope = PairedSyncQueueStore.QueueScope(
                realmId = first.optString("realmId"),
                deviceId = first.optString("deviceId"),
                storeId = payload?.optString("storeId", "STORE-DEFAULT") ?: "STORE-DEFAULT",
            )
        }
        // The retry job is scheduled before the drain is requested, so pending work can still get
        // a job if no dispatcher accepts the drain.
        return store.enqueue(operations, lastPulledServerSeq).also {
            scheduleRetryJob()
            requestDrain(Trigger(TriggerSource.ENQUEUE), launchForegroundService = true)
        }
    }

    fun status(scope: PairedSyncQueueStore.QueueScope? = null): JSONObject {
        // A non-null scope also becomes the active one. A null scope leaves activeScope alone and
        // is passed on as null.
        if (scope != null) activeScope = scope
        return store.status(scope)
    }

    fun observeStoredFormat(): JSONObject = store.observeStoredFormat()

    fun results(scope: PairedSyncQueueStore.QueueScope? = null): JSONObject {
        if (scope != null) activeScope = scope
        return store.results(scope)
    }

    fun customerDeviceReports(scope: PairedSyncQueueStore.QueueScope): JSONArray {
        // The benefit store supplies a customer-copy inspection that the generic store uses to
        // build the reports.
        return benefits.withCustomerCopyInspection {
            store.customerDeviceReports(scope, it)
        }
    }

    fun acceptCustomerDeviceResponse(
        scope: PairedSyncQueueStore.QueueScope,
        response: JSONObject,
        sentReports: JSONArray,
    ): Boolean {
        return benefits.withCustomerCopyInspection { inspection ->
            store.acceptCustomerDeviceResponse(scope, response, sentReports, inspection)
        }
    }

    fun acknowledge(receiptIds: JSONArray): JSONObject {
        return store.acknowledge(receiptIds).also { scheduleRetryJob() }
    }

    fun retry(allowStoreNetworkSwitch: Boolean): JSONObject {
        // The generic store is retried even when activeScope is null, but the two item queues only
        // when a scope is known. The result pairs the requested flag with the generic queue
        // status.
        store.retry(activeScope)
        activeScope?.let { benefits.retry(it.toJson()) }
        activeScope?.let { appointments.retry(it.toJson()) }
        scheduleRetryJob()
        val accepted = requestDrain(
            Trigger(TriggerSource.MANUAL, allowStoreNetworkSwitch),
            launchForegroundService = true,
        )
        return JSONObject()
            .put("requested", accepted)
            .put("queueStatus", store.status(activeScope))
    }

    fun authenticationRestored(): Boolean {
        // A failure to schedule the widget refresh is ignored and does not block the retry that
        // follows.
        runCatching { AppointmentWidgetRefreshJob.schedule(context) }
        store.retry(activeScope)
        activeScope?.let { benefits.retry(it.toJson()) }
        activeScope?.let { appointments.retry(it.toJson()) }
        scheduleRetryJob()
        return requestDrain(Trigger(TriggerSource.AUTH_RESTORED), launchForegroundService = false)
    }

    fun pauseForAuthBoundary(errorCode: String): JSONObject {
        // The widget refresh job and the retry job are both cancelled, and all three queues are
        // paused with the same error code.
        AppointmentWidgetRefreshJob.cancel(context)
        return store.pauseForAuthBoundary(errorCode).also {
            benefits.pause(errorCode)
            appointments.pause(errorCode)
            cancelRetryJob()
        }
    }

    fun beginAuthorityRecovery(
        scope: PairedSyncQueueStore.QueueScope,
        authorityInstanceId: String,
        recoveryRegistrationId: String,
    ): JSONObject {
        // The scope is set first so later status and retry calls target the recovering scope. Both
        // item queues are paused with a fixed code before the generic store starts recovery.
        activeScope = scope
        AppointmentWidgetRefreshJob.cancel(context)
        cancelRetryJob()
        benefits.pause("BENEFIT_SESSION_CHANGED")
        appointments.pause("BENEFIT_SESSION_CHANGED")
        return store.beginAuthorityRecovery(scope, authorityInstanceId, recoveryRegistrationId)
    }

    fun requestDrain(
        trigger: Trigger,
        launchForegroundService: Boolean = false,
        completion: ((DrainResult) -> Unit)? = null,
    ): Boolean {
        // The foreground token is released either when the drain finishes or when it is not accepted.
        val token = if (launchForegroundService) PairedSyncForegroundService.begin(context) else null
        // With no dispatcher, the token is released right away and no drain is recorded.
        val current = dispatcher ?: run {
            PairedSyncForegroundService.finish(context, token)
            return false
        }
        val accepted = try {
            current.dispatch(trigger) { result ->
                PairedSyncForegroundService.finish(context, token)
                // For JOB triggers the coordinator does not reschedule the retry job here. Errors
                // from scheduling or from the caller's completion are swallowed, so the token is
                // always released first.
                if (trigger.source != TriggerSource.JOB) runCatching { scheduleRetryJob() }
                runCatching { completion?.invoke(result) }
            }
        } catch (e: Exception) {
            // A dispatcher that throws counts as not accepted, so the token is released below.
            false
        }
        if (!accepted) PairedSyncForegroundService.finish(context, token)
        return accepted
    }

    fun drainOnce(transport: Transport): DrainResult {
        activeScope = transport.currentScope
        // An empty queue for the scope returns IDLE without calling the transport.
        val batch = store.beginBatch(transport.currentScope) ?: return DrainResult.IDLE
        return when (val push = try {
            transport.push(batch)
        } catch (error: Exception) {
            // An exception from push becomes a Failure. A null or blank message, such as "" or "
            // ", becomes SYNC_PUSH_FAILED.
            PushResult.Failure(error.message?.takeIf(String::isNotBlank) ?: "SYNC_PUSH_FAILED")
        }) {
            is PushResult.Success -> try {
                store.complete(batch, push.response, push.commitFence)
                DrainResult.COMPLETED
            } catch (e: QueueSessionChangedException) {
                DrainResult.AWAITING_AUTH
            } catch (error: QueueStoreException) {
                // Other store errors after a successful push mark the batch failed with the
                // exception's code and ask for review.
                store.fail(batch, error.codeName)
                DrainResult.REVIEW_REQUIRED
            }
            is PushResult.Failure -> {
                // The batch is marked failed before the policy maps the code to a result, so every
                // failure path records its code.
                store.fail(batch, push.errorCode)
                when (PairedSyncQueuePolicy.failureDisposition(push.errorCode)) {
                    PairedSyncQueuePolicy.FailureDisposition.RETRY_NETWORK -> DrainResult.AWAITING_NETWORK
                    PairedSyncQueuePolicy.FailureDisposition.WAIT_FOR_AUTH -> DrainResult.AWAITING_AUTH
                    PairedSyncQueuePolicy.FailureDisposition.REQUIRE_REVIEW -> DrainResult.REVIEW_REQUIRED
                }
            }
        }
    }

    fun enqueueBenefit(input: JSONObject): JSONObject {
        val expected = input.getJSONObject("expected")
        val scope = PairedSyncQueueStore.QueueScope(
            expected.getString("realmId"),
            expected.getString("deviceId"),
            expected.getString("storeId"),
        )
        activeScope = scope
        // The benefit store is given a callback that lets the generic store reject the input for
        // this scope.
        return benefits.enqueue(input) { store.rejectFinancialReintroduced(scope, it) }.also {
            scheduleRetryJob()
            requestDrain(Trigger(TriggerSource.ENQUEUE), launchForegroundService = true)
        }
    }

    fun benefitQueue(scope: PairedSyncQueueStore.QueueScope, action: String, ack: JSONObject?): JSONObject {
        activeScope = scope
        return when (action) {
            "status" -> benefits.status(scope.toJson())
            "results" -> benefits.results(scope.toJson())
            "retry" -> {
                benefits.retry(scope.toJson())
                scheduleRetryJob()
                requestDrain(Trigger(TriggerSource.MANUAL), launchForegroundService = true)
                benefits.status(scope.toJson())
            }
            "acknowledge" -> benefits.acknowledge(scope.toJson(), requireNotNull(ack)) {
                store.customerDeviceReports(scope, it)
            }.also { scheduleRetryJob() }
            else -> throw IllegalArgumentException("INVALID_BENEFIT_REQUEST")
        }
    }

    fun drainBenefit(
        scope: PairedSyncQueueStore.QueueScope,
        exchange: (BenefitSyncQueueStore.Pending) -> JSONObject,
    ): DrainResult {
        activeScope = scope
        var last = DrainResult.IDLE
        // At most 8 pending items per drain; the first failure stops the drain.
        repeat(8) {
            // If the queue is empty on the first pass, IDLE is returned; otherwise COMPLETED. For
            // example, three pending items complete three times, the fourth begin returns null,
            // and the result is COMPLETED. With ten pending items the loop stops after eight,
            // still COMPLETED, and two remain for the next drain.
            val pending = benefits.begin(scope.toJson()) ?: return last
            try {
                benefits.complete(pending, exchange(pending))
                last = DrainResult.COMPLETED
            } catch (error: Exception) {
                // The exception message is kept only if it is on the allowlist; otherwise the
                // default code is used. Any disposition other than "auth" or "review" reports
                // AWAITING_NETWORK.
                val code = PairedHubProtocol.allowlistedErrorCode(error.message.orEmpty())
                    ?: "BENEFIT_EXCHANGE_FAILED"
                benefits.fail(pending, code)
                return when (BenefitSyncQueueStore.disposition(code)) {
                    "auth" -> DrainResult.AWAITING_AUTH
                    "review" -> DrainResult.REVIEW_REQUIRED
                    else -> DrainResult.AWAITING_NETWORK
                }
            }
        }
        return last
    }

    fun enqueueAppointment(input: JSONObject): JSONObject {
        val expected = input.getJSONObject("expected")
        activeScope = PairedSyncQueueStore.QueueScope(
            expected.getString("realmId"),
            expected.getString("deviceId"),
            expected.getString("storeId"),
        )
        return appointments.enqueue(input).also {
            scheduleRetryJob()
            requestDrain(Trigger(TriggerSource.ENQUEUE), launchForegroundService = true)
        }
    }

    fun appointmentQueue(scope: PairedSyncQueueStore.QueueScope, action: String, ack: JSONObject?): JSONObject {
        activeScope = scope
        return when (action) {
            "status" -> appointments.status(scope.toJson())
            "results" -> appointments.results(scope.toJson())
            "retry" -> {
                appointments.retry(scope.toJson())
                scheduleRetryJob()
                requestDrain(Trigger(TriggerSource.MANUAL), launchForegroundService = true)
                appointments.status(scope.toJson())
            }
            "acknowledge" -> appointments.acknowledge(scope.toJson(), requireNotNull(ack)).also { scheduleRetryJob() }
            else -> throw IllegalArgumentException("INVALID_APPOINTMENT_REQUEST")
        }
    }

    fun drainAppointment(
        scope: PairedSyncQueueStore.QueueScope,
        exchange: (AppointmentSyncQueueStore.Pending) -> JSONObject,
    ): DrainResult {
        activeScope = scope
        var last = DrainResult.IDLE
        // At most 4 pending items per drain; the first failure stops the drain.
        repeat(4) {
            val pending = appointments.begin(scope.toJson()) ?: return last
            try {
                appointments.complete(pending, exchange(pending))
                last = DrainResult.COMPLETED
                // The widget is marked after each completed appointment. runCatching keeps a
                // widget failure from reaching the catch below and failing an item that already
                // completed.
                runCatching {
                    AppointmentWidgetProvider.markReceived(context)
                }
            } catch (error: Exception) {
                val code = PairedHubProtocol.allowlistedErrorCode(error.message.orEmpty())
                    ?: "APPOINTMENT_EXCHANGE_FAILED"
                appointments.fail(pending, code)
                return when (AppointmentSyncQueueStore.disposition(code)) {
                    "auth" -> DrainResult.AWAITING_AUTH
                    "review" -> DrainResult.REVIEW_REQUIRED
                    else -> DrainResult.AWAITING_NETWORK
                }
            }
        }
        return last
    }

    fun noteJobAttempt(): JSONObject {
        // All three queues record the job attempt, but only the generic store's result is
        // returned.
        benefits.noteJobAttempt()
        appointments.noteJobAttempt()
        return store.incrementJobAttempt()
    }

    fun shouldRescheduleJob(): Boolean {
        // Returns true if any queue reports retryScheduled. The benefit and appointment queues are
        // only consulted when activeScope is set.
        val generic = store.status(activeScope)
        if (generic.optBoolean("retryScheduled", false)) return true
        val benefit = activeScope?.let { benefits.status(it.toJson()) }
        if (benefit?.optBoolean("retryScheduled", false) == true) return true
        val appointment = activeScope?.let { appointments.status(it.toJson()) }
        return appointment?.optBoolean("retryScheduled", false) == true
    }

    fun scheduleRetryJob(): Boolean {
        // When no queue wants a retry, any job already scheduled is cancelled and false is
        // returned.
        if (!shouldRescheduleJob()) {
            cancelRetryJob()
            return false
        }
        // All queues share one JOB_ID, so scheduling replaces the previous job with that id.
        // Minimum latency and the exponential backoff base both use INITIAL_BACKOFF_MS, and the
        // job also waits for the battery not to be low.
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        val job = JobInfo.Builder(
            JOB_ID,
            ComponentName(context, PairedSyncQueueJobService::class.java),
        )
            .setRequiresBatteryNotLow(true)
            .setMinimumLatency(PairedSyncQueuePolicy.INITIAL_BACKOFF_MS)
            .setBackoffCriteria(PairedSyncQueuePolicy.INITIAL_BACKOFF_MS, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
            .build()
        return scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS
    }

    fun cancelRetryJob() {
        (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).cancel(JOB_ID)
    }

    companion object {
        private const val JOB_ID = 43_184

        @Volatile private var instance: PairedSyncQueueCoordinator? = null

        fun get(context: Context): PairedSyncQueueCoordinator {
            // Double-checked locking on the volatile instance builds at most one coordinator. It
            // keeps the application context, so the first caller's activity context is never held.
            return instance ?: synchronized(this) {
                instance ?: run {
                    PairedSyncQueueCoordinator(
                        context.applicationContext,
                        PairedSyncQueueStore(context.applicationContext),
                    ).also { instance = it }
                }
            }
        }

        /**
         * Builds a separate coordinator with the given store and never touches the shared
         * instance.
         */
        internal fun forTest(
            context: Context,
            store: PairedSyncQueueStore,
        ) = PairedSyncQueueCoordinator(context, store)
    }
}
