/*
 * Tests the benefit and appointment sync queue stores directly against the Robolectric
 * application, plus the customer-financial inspection that guards data still being cleaned up.
 * Each test installs the keystore stub before building a store. It then moves a single entry
 * through enqueue, begin, fail or complete, status, results and acknowledge, checking the state,
 * timing and error code at each step. The binding is the session identity each enqueued entry
 * carries as "expected", and both stores derive their scope from it.
 */
package kr.co.branonia.charting.demo

import android.app.Application
import kr.co.branonia.charting.demo.keystore.AndroidKeyStoreStub
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyncQueueStoresTest {
    private lateinit var app: Application
    /**
     * The session identity every entry is enqueued under; scope(binding) turns it into the key
     * that begin, status, results and acknowledge take.
     */
    private val binding = JSONObject()
        .put("realmId", "demo-shop")
        .put("storeId", "store_main")
        .put("deviceId", "dev_abcdefgh")
        .put("actorId", "staff_director")
        .put("authorizationId", "offline_author_1")
        .put("generation", 1)

    @Before
    fun setUp() {
        // The stub is installed before any store is built, so keystore use inside the stores meets
        // the stub.
        AndroidKeyStoreStub.install()
        app = RuntimeEnvironment.getApplication()
    }

    /**
     * Returns the codeName of the QueueStoreException the block throws; if the block returns
     * normally, fail throws an AssertionError, which is not caught here, so the empty string is
     * never the result.
     */
    private fun code(block: () -> Unit): String = try {
        block()
        fail("expected QueueStoreException")
        ""
    } catch (error: QueueStoreException) {
        error.codeName
    }

    /**
     * Each test enqueues a single entry, so the first item is the one under test.
     */
    private fun item(status: JSONObject) = status.getJSONArray("items").getJSONObject(0)

    @Test
    fun failedBenefitTransferWaitsForTheNetworkWithABackoffOrForAuth() {
        val store = BenefitSyncQueueStore(app)
        val scope = BenefitSyncQueueStore.scope(binding)
        val request = JSONObject().put("customerId", "cust_1").put("source", JSONObject().put("id", "src_1"))
        val rejected = ArrayList<JSONObject>()
        // The callback is handed a JSON canonically equal to the request, and the entry is not a
        // duplicate.
        val queued = store.enqueue(JSONObject().put("action", "snapshot").put("request", request).put("expected", binding)) {
            rejected.add(it)
        }
        assertEquals(PairedHubProtocol.canonicalJson(request), PairedHubProtocol.canonicalJson(rejected.single()))
        assertFalse(queued.getBoolean("duplicate"))
        // The stored entry keeps the request's customerId, which the customer copy inspection
        // reads back.
        assertEquals("cust_1", store.withCustomerCopyInspection { it!!.getJSONArray("entries").getJSONObject(0).getJSONObject("request").getString("customerId") })

        val before = System.currentTimeMillis()
        // begin hands out the due attempt for the scope, or null when nothing is due.
        val pending = store.begin(scope)!!
        assertEquals("snapshot", pending.action)
        // HUB_UNREACHABLE parks the entry as awaiting_network with nextAttemptAt at least
        // INITIAL_BACKOFF_MS after the time taken before begin, and a retry scheduled; until then
        // begin returns null.
        store.fail(pending, "HUB_UNREACHABLE")
        val waiting = store.status(scope)
        assertEquals("awaiting_network", item(waiting).getString("state"))
        assertTrue(item(waiting).getLong("nextAttemptAt") >= before + PairedSyncQueuePolicy.INITIAL_BACKOFF_MS)
        assertTrue(waiting.getBoolean("retryScheduled"))
        assertNull(store.begin(scope))

        // retry makes the waiting entry due at once, so begin hands out a new attempt.
        store.retry(scope)
        val again = store.begin(scope)!!
        // An authorization failure parks the entry as awaiting_auth with a null nextAttemptAt, so
        // no timed retry applies.
        store.fail(again, "BENEFIT_AUTHORIZATION_REQUIRED")
        assertEquals("awaiting_auth", item(store.status(scope)).getString("state"))
        assertTrue(item(store.status(scope)).isNull("nextAttemptAt"))
        // The entry already moved on, so a late failure changes nothing.
        store.fail(again, "HUB_UNREACHABLE")
        assertEquals("awaiting_auth", item(store.status(scope)).getString("state"))
        assertFalse(store.status(scope).getBoolean("retryScheduled"))
    }

    @Test
    fun completedAppointmentIsAResultUntilAcknowledgedInItsOwnScope() {
        val store = AppointmentSyncQueueStore(app)
        val scope = AppointmentSyncQueueStore.scope(binding)
        val request = JSONObject().put("storeId", "store_main").put("cursor", 0).put("operations", JSONArray())
        store.enqueue(JSONObject().put("action", "exchange").put("request", request).put("expected", binding))
        val pending = store.begin(scope)!!
        val response = JSONObject().put("ok", true).put("contractVersion", 1).put("realmId", "demo-shop")
            .put("storeId", "store_main").put("data", JSONObject().put("cursor", 3))
        // A second completion of the same attempt is refused with
        // APPOINTMENT_QUEUE_ATTEMPT_CHANGED, so a response is recorded once.
        store.complete(pending, response)
        assertEquals("APPOINTMENT_QUEUE_ATTEMPT_CHANGED", code { store.complete(pending, response) })

        val results = store.results(scope).getJSONArray("results")
        assertEquals(1, results.length())
        val result = results.getJSONObject(0)
        // The result stores bodySha256 of the response, and the entry no longer counts as pending.
        assertEquals(PairedHubProtocol.bodySha256(response), result.getString("responseHash"))
        assertEquals(0, store.status(scope).getInt("pendingCount"))

        // An acknowledgement echoes the result's id and responseHash; a copy of the scope
        // differing only in storeId is refused with SCOPE_MISMATCH, while the right scope removes
        // the result.
        val ack = JSONObject().put("id", result.getString("id")).put("responseHash", result.getString("responseHash"))
        val otherScope = JSONObject(scope.toString()).put("storeId", "store_other")
        assertEquals("APPOINTMENT_QUEUE_SCOPE_MISMATCH", code { store.acknowledge(otherScope, ack) })
        assertTrue(store.acknowledge(scope, ack).getBoolean("acknowledged"))
        assertEquals(0, store.results(scope).getInt("count"))
    }

    @Test
    fun aValueNamingNoCustomerStillMayNotBringBackAClearedPurchaseField() {
        // A purchase memo field at revision 2 that was cleared.
        val cleared = JSONObject().put("storeName", "bundlePurchases").put("recordId", "purchase-1").put("field", "memo")
            .put("value", "paid by card").put("revision", 2).put("relatedEvents", JSONArray())
        // The hash is "sha256:" plus the base64url SHA-256 of the canonical JSON of the cleared
        // record, taken before the hash field is added.
        val target = JSONObject(cleared.toString()).put("hash",
            "sha256:" + PairedHubProtocol.sha256Base64Url(PairedHubProtocol.canonicalJson(cleared).toByteArray()))
        val scope = PairedSyncQueueStore.QueueScope("demo-shop", "dev_abcdefgh", "store_main")
        // A cleanup guard for cust_1 in this scope that lists the cleared field as a financial
        // replay.
        val guard = JSONObject().put("scope", scope.toJson()).put("customerId", "cust_1").put("financialReplays", JSONArray().put(target))
        // A purchase with the same id, memo value and revision as the cleared field.
        val purchase = JSONObject().put("id", "purchase-1").put("customerId", "cust_1").put("memo", "paid by card").put("revision", 2)
        // Bringing that value back while the guard stands is refused with
        // CUSTOMER_DATA_REQUEST_CLEANUP_PENDING.
        assertEquals("CUSTOMER_DATA_REQUEST_CLEANUP_PENDING", code {
            PairedCustomerFinancialQueueInspection.rejectReintroduced(JSONObject().put("customerCleanupGuards", JSONArray().put(guard)),
                scope, JSONObject().put("purchases", JSONArray().put(purchase)))
        })
    }
}
