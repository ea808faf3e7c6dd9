/*
 * Exercises customer data requests across the page bridge and the test hub. Workspaces are queued
 * as sync operations, the hub files a health-data delete or a restriction for one customer, and
 * the test checks what the pull and the queue then hold for that customer and for a second one.
 * The device's cleanup report carries hashes copied from the queue's request copy and the pull's
 * binding, so it is only built after that pull.
 */
package kr.co.branonia.charting.demo

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomerDataTest {
    private val page = Page()
    private val customer = "BC-SYNTH-3f2a6c1e-8b7d-4e5f-9c3b-2a1d0e9f8c10"
    private val other = "BC-SYNTH-3f2a6c1e-8b7d-4e5f-9c3b-2a1d0e9f8c20"
    /**
     * Set from signIn at the start of each test; queueWorkspace reads it, so signIn must come
     * before any write is queued.
     */
    private lateinit var grant: String

    @After
    fun stop() = page.close()

    /** Queues a write of [customerId]'s workspace with one care record. */
    private fun queueWorkspace(customerId: String, note: String) {
        // The storeId comes from the live hub session, so the payload belongs to the paired store.
        val binding = page.send("hubSession").getJSONObject("data")
        val payload = JSONObject().put("synthetic", true).put("storeId", binding.getString("storeId")).put("id", customerId)
            .put("careRecords", JSONArray().put(JSONObject().put("id", "care-1").put("customerId", customerId).put("specialNote", note)))
        val operation = syncOperation(binding, grant, "customerWorkspaces", customerId, payload)
        page.send("syncEnqueue", JSONObject().put("operations", JSONArray().put(operation)).put("lastPulledServerSeq", 0))
    }

    private fun results(reports: JSONArray) = page.send("customerDeviceResults", JSONObject().put("reports", reports))

    @Test
    fun aDeleteRequestReachesTheQueueAndTheDeviceReportsItsCleanup() {
        grant = page.signIn().getString("attributionAuthGrantId")
        queueWorkspace(customer, "shoulder pain")
        queueWorkspace(other, "knee")
        // Waits until both first writes have results, so the delete is filed against a payload the
        // hub already holds.
        page.await("syncQueue", JSONObject().put("action", "results")) { it.getInt("count") == 2 }
        page.hub.customerRequests.fileHealthDelete(customer, page.hub.exchanges.latestPayload("customerWorkspaces", customer)!!)
        // A third write for the same customer after the delete; the queue status then shows
        // exactly one request copy.
        queueWorkspace(customer, "shoulder pain, better")
        val copy = page.await("syncQueue", JSONObject().put("action", "status")) { it.getJSONArray("customerDataRequestCopies").length() == 1 }
            .getJSONArray("customerDataRequestCopies").getJSONObject(0)
        val pulled = page.send("syncPull").getJSONObject("data")
        // The hub carried out the request: the customer's care records are gone, the other's stay.
        val operations = pulled.getJSONArray("operations").let { ops -> (0 until ops.length()).map { ops.getJSONObject(it).getJSONObject("payload") } }
        // The customer has two operations, both now with no care records, while the other customer
        // keeps its single record.
        assertEquals(mapOf(customer to listOf(0, 0), other to listOf(1)),
            operations.groupBy({ it.getString("id") }, { it.getJSONArray("careRecords").length() }))
        val binding = pulled.getString("customerDeviceResultBinding")
        // Every hash is copied from the request copy or the pull; indexeddb is the source that is
        // accepted, while the second test shows pc refused.
        val indexedDb = JSONObject().put("schema", "customer-managed-device-result-v1").put("source", "indexeddb").put("reportId", "idb-1")
            .put("revision", 1).put("requestId", copy.getString("requestId")).put("requestHash", copy.getString("requestHash"))
            .put("targetHash", copy.getString("targetHash")).put("bindingHash", binding)
        val answer = results(JSONArray().put(indexedDb)).getJSONObject("data")
        // One report is answered with two acknowledgements and nothing more pending, and a
        // following call with no reports sends 0.
        assertEquals(2, answer.getJSONArray("acknowledgements").length())
        assertEquals(false, answer.getBoolean("more"))
        assertEquals(0, results(JSONArray()).getJSONObject("data").getInt("sent"))
    }

    @Test
    fun aReportNotFromIndexedDbAndARestrictedWriteAreHeldBack() {
        grant = page.signIn().getString("attributionAuthGrantId")
        assertEquals("CUSTOMER_DEVICE_RESULT_INVALID", results(JSONArray().put(JSONObject().put("source", "pc"))).getString("error"))
        page.hub.customerRequests.restrict(customer)
        // Pulled after the restriction and before either write, so both writes are queued with the
        // restriction already pulled.
        page.send("syncPull")
        queueWorkspace(customer, "knee")
        // Another customer's write queued after it goes out; the restricted one stays behind.
        queueWorkspace(other, "shoulder")
        // A count of 1 means that only the other customer's write went out.
        page.await("syncQueue", JSONObject().put("action", "results")) { it.getInt("count") == 1 }
        assertNull(page.hub.exchanges.latestPayload("customerWorkspaces", customer))
        // The held write was never tried, so its attemptCount is still 0.
        assertEquals(0, page.send("syncQueue", JSONObject().put("action", "status")).getJSONObject("data")
            .getJSONArray("operations").getJSONObject(0).getInt("attemptCount"))
    }
}
