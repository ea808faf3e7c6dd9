/*
 * End-to-end tests of sync through the page bridge. They cover the operation queue's push,
 * acknowledge and pull, benefit and appointment exchanges through their queues, close requests
 * with their duplicate and conflict decisions, the benefit answer size cap, and refusal of a stale
 * session. Each test signs in through Page, reads the current binding with hubSession, and passes
 * it as "expected" with each exchange. Background work is waited for with page.await, or by
 * polling the widget's shared preferences.
 */
package kr.co.branonia.charting.demo

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val page = Page()

    @After
    fun stop() = page.close()

    /**
     * Read afresh on every call, so a sign-in between calls shows up in the binding sent next.
     */
    private fun session() = page.send("hubSession").getJSONObject("data")

    @Test
    fun queuedOperationsArePushedInTheBackgroundAndAcknowledged() {
        // The grant id from sign-in goes into the sync operation.
        val grant = page.signIn().getString("attributionAuthGrantId")
        // The page sends the same operation twice in one call: it is queued and pushed once.
        val operation = syncOperation(session(), grant)
        page.send("syncEnqueue", JSONObject().put("operations", JSONArray().put(operation).put(operation)).put("lastPulledServerSeq", 0))
        // Polls the results until the single background push shows up.
        val results = page.await("syncQueue", JSONObject().put("action", "results")) { it.getInt("count") == 1 }
        assertEquals(1, page.send("syncQueue", JSONObject().put("action", "status")).getJSONObject("data").getJSONArray("operations").length())
        val receipt = results.getJSONArray("results").getJSONObject(0).getString("receiptId")
        // Acknowledging by receiptId removes the result, so the count drops to 0, while a pull
        // still returns the one operation that was pushed.
        page.send("syncQueue", JSONObject().put("action", "acknowledge").put("receiptIds", JSONArray().put(receipt)))
        assertEquals(0, page.send("syncQueue", JSONObject().put("action", "results")).getJSONObject("data").getInt("count"))
        assertEquals(1, page.send("syncPull", JSONObject()).getJSONObject("data").getJSONArray("operations").length())
    }

    @Test
    fun benefitAndAppointmentExchangesGoThroughTheirQueuesAndReachTheWidget() {
        page.signIn()
        val push = JSONObject().put("customerId", "cust-1").put("transaction", JSONObject().put("id", "tx-1").put("amount", 3))
        // With queued true the push goes through the benefit queue, and its result appears there.
        page.send("benefitExchange", JSONObject().put("action", "push").put("queued", true).put("expected", session()).put("request", push))
        page.await("benefitQueue", JSONObject().put("action", "results")) { it.getJSONArray("results").length() == 1 }

        val binding = session()
        // The appointment names the current session's store and device.
        val appointment = JSONObject().put("schema", "BC-APPOINTMENT-1").put("id", "apt-1")
            .put("storeId", binding.getString("storeId")).put("deviceId", binding.getString("deviceId"))
            .put("kind", "appointment").put("author", JSONObject()).put("original", JSONObject())
        val request = JSONObject().put("storeId", binding.getString("storeId")).put("cursor", 0)
            .put("operations", JSONArray().put(appointment))
        val answer = page.send("appointmentExchange", JSONObject().put("expected", binding).put("request", request))
        // The exchange answer is nested: the bridge's data wraps the hub's data, which holds the
        // records.
        assertEquals("apt-1", answer.getJSONObject("data").getJSONObject("data").getJSONArray("records").getJSONObject(0).getString("id"))
        // The widget is told after the answer resolves: wait for it.
        val widget = RuntimeEnvironment.getApplication().getSharedPreferences("bc_appointment_widget_v1", 0)
        // Polls every 10 ms for up to 10 s until the widget preferences hold receivedAt.
        val deadline = System.currentTimeMillis() + 10_000
        while (widget.getString("receivedAt", null) == null && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertNotNull(widget.getString("receivedAt", null))
    }

    @Test
    fun aCloseRequestIsAcceptedOnceAndAChangeUnderItsIdIsRefused() {
        page.signIn()
        // With a note it sends close operation close-1 at the given cursor; with null it sends no
        // operation and only reads from that cursor. It returns the hub's inner data.
        fun close(note: String?, cursor: Int): JSONObject {
            val binding = session()
            val operations = JSONArray()
            if (note != null) operations.put(JSONObject().put("schema", "BC-CLOSE-REQUEST-1").put("id", "close-1").put("kind", "request")
                .put("realmId", binding.getString("realmId")).put("storeId", binding.getString("storeId"))
                .put("deviceId", binding.getString("deviceId")).put("businessDate", "2026-12-16").put("authoredAt", "2026-12-16T18:00:00Z")
                .put("author", JSONObject().put("id", "staff_director").put("role", "director").put("authorizationId", binding.getString("authorizationId")))
                .put("note", note))
            val request = JSONObject().put("storeId", binding.getString("storeId")).put("cursor", cursor).put("operations", operations)
            return page.send("storeCloseRequest", JSONObject().put("expected", binding).put("request", request)).getJSONObject("data").getJSONObject("data")
        }
        // The status of each decision, in the order returned.
        fun statuses(data: JSONObject) = data.getJSONArray("decisions").let { d -> (0 until d.length()).map { d.getJSONObject(it).getString("status") } }
        // The first request is accepted, the same note again under close-1 is a duplicate, and a
        // different note under the same id is a conflict.
        assertEquals(listOf("accepted"), statuses(close("closing early", 0)))
        assertEquals(listOf("duplicate"), statuses(close("closing early", 1)).takeLast(1))
        assertEquals(listOf("conflict"), statuses(close("closing at noon", 2)).takeLast(1))
        // A read at cursor 1 returns the decisions after the first one: the duplicate, then the
        // conflict.
        val read = close(null, 1)
        assertEquals(listOf("duplicate", "conflict"), statuses(read))
        // The record read from cursor 0 still holds the first note, so the conflicting change did
        // not replace it.
        assertEquals("closing early", close(null, 0).getJSONArray("records").getJSONObject(0).getJSONObject("operation").getString("note"))
    }

    @Test
    fun aBenefitAnswerOverTheCapIsRefusedDirectlyAndSentToReviewWhenQueued() {
        page.signIn()
        // A large request within the app's limit reaches the hub whole.
        val large = JSONObject().put("customerId", "cust-1")
            .put("transaction", JSONObject().put("id", "tx-0").put("amount", 1).put("memo", "m".repeat(2 shl 20)))
        // The memo is 2 shl 20 = 2,097,152 characters, and the push still answers ok.
        assertEquals(true, page.send("benefitExchange", JSONObject().put("action", "push").put("expected", session()).put("request", large)).getBoolean("ok"))
        // Sets the hub double's benefit answer padding to RESPONSE_MAX_BYTES, after which a direct
        // pull is refused with BENEFIT_RESPONSE_TOO_LARGE.
        page.hub.exchanges.benefitAnswerPadding = BenefitNativeProtocol.RESPONSE_MAX_BYTES
        val pull = JSONObject().put("customerId", "cust-1").put("after", 0).put("limit", 10)
        assertEquals("BENEFIT_RESPONSE_TOO_LARGE", page.send("benefitExchange", JSONObject().put("action", "pull").put("expected", session()).put("request", pull)).getString("error"))
        val push = JSONObject().put("customerId", "cust-1").put("transaction", JSONObject().put("id", "tx-1").put("amount", 3))
        // Through the queue the same overflow comes back as no error; the entry ends up counted as
        // review_required.
        page.send("benefitExchange", JSONObject().put("action", "push").put("queued", true).put("expected", session()).put("request", push))
        page.await("benefitQueue", JSONObject().put("action", "status")) { it.getJSONObject("counts").getInt("review_required") == 1 }
    }

    @Test
    fun anExchangeForAnEarlierSessionIsRefused() {
        page.signIn()
        // The binding is captured before a new hubSignIn and hubLocalResume, so chartLive with it
        // is refused with BENEFIT_SESSION_CHANGED.
        val stale = session()
        page.send("hubSignIn", JSONObject().put("staffId", "staff_director").put("pin", "135790"))
        page.send("hubLocalResume")
        val request = JSONObject().put("customerId", "cust-1").put("sessionId", "chart-1").put("sequence", 1)
        assertEquals("BENEFIT_SESSION_CHANGED", page.send("chartLive", JSONObject().put("expected", stale).put("request", request)).getString("error"))
    }
}
