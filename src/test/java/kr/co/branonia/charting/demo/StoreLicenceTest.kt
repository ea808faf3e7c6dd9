package kr.co.branonia.charting.demo

import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreLicenceTest {
    private val page = Page()

    @After
    fun stop() = page.close()

    private fun exchange(cmd: String, request: JSONObject) =
        page.send(cmd, JSONObject().put("expected", page.send("hubSession").getJSONObject("data")).put("request", request))

    private fun issue() = JSONObject().put("action", "issue").put("requestId", UUID.randomUUID().toString())

    @Test
    fun planTrialAndEntitlementShowNoGrantNotStartedAndNotAllowed() {
        page.signIn()
        val plan = exchange("storePlan", JSONObject().put("action", "status").put("requestId", UUID.randomUUID().toString()))
        assertEquals("current", plan.getJSONObject("data").getString("freshness"))
        assertTrue(plan.getJSONObject("data").getJSONObject("proof").getJSONObject("payload").isNull("grant"))
        assertEquals("HQ_STORE_PLAN_UNAVAILABLE", exchange("storePlan", issue().put("planId", "free").put("confirmed", true)).getString("error"))

        val trial = exchange("storeTrial", JSONObject().put("action", "status")).getJSONObject("data").getJSONObject("status")
        assertTrue(trial.isNull("trial"))
        assertEquals("not_started", trial.getString("phase"))
        assertEquals("HQ_STORE_TRIAL_UNAVAILABLE", exchange("storeTrial", JSONObject().put("action", "start").put("confirmed", true)).getString("error"))

        val decision = exchange("storeWorkEntitlement", issue()).getJSONObject("data").getJSONObject("proof")
            .getJSONObject("payload").getJSONObject("decision")
        assertFalse(decision.getBoolean("allowed"))
        assertEquals("entitlement_unavailable", decision.getString("reason"))
        val lease = page.send("storeDeviceLease", JSONObject().put("action", "renew").put("expected", page.send("hubSession").getJSONObject("data")))
        assertFalse(lease.getJSONObject("data").getBoolean("allowed"))
    }

    @Test
    fun theEntitlementFallsBackToTheLastConfirmedProofWhileTheHubIsUnreachable() {
        page.signIn()
        val confirmed = exchange("storeWorkEntitlement", issue()).getJSONObject("data").getJSONObject("proof")
        page.hub.stop()
        val fallback = exchange("storeWorkEntitlement", issue()).getJSONObject("data")
        assertEquals("last_confirmed", fallback.getString("freshness"))
        assertEquals(PairedHubProtocol.canonicalJson(confirmed), PairedHubProtocol.canonicalJson(fallback.getJSONObject("proof")))
        assertEquals("unavailable", exchange("storePlan", JSONObject().put("action", "status").put("requestId", UUID.randomUUID().toString()))
            .getJSONObject("data").getString("freshness"))
    }

    @Test
    fun noUpdateOrTrialPackageIsAvailable() {
        page.signIn()
        assertFalse(page.send("appUpdate", JSONObject().put("action", "status")).getJSONObject("data").getBoolean("available"))
        assertFalse(page.send("androidTrial", JSONObject().put("action", "status")).getJSONObject("data").getBoolean("available"))
        assertEquals("ANDROID_TRIAL_NOT_SELECTED", page.send("androidTrial", JSONObject().put("action", "prepare")).getString("error"))
        assertTrue(page.send("androidTrial", JSONObject().put("action", "read")).getJSONObject("data").isNull("record"))
    }
}
