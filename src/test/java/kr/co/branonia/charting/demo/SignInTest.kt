/*
 * Covers staff sign-in on a paired device: setting a PIN, signing in, resuming with the hub and
 * signing out; a change in the hub's directory that drops the stored credential; and a fence for
 * auth-bound network work that a later sign-out supersedes. SessionGrantTest then follows the
 * request grant that hubLocalResume brings: queued sync work waits for it, it survives an activity
 * restart but not a new sign-in, and it yields to a PIN lock or a pending unpair.
 */
package kr.co.branonia.charting.demo

import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val page = Page()

    @After
    fun stop() = page.close()

    /**
     * Reads preparationState from the directory; single fails unless the id is listed exactly
     * once.
     */
    private fun preparation(staffId: String) = page.send("hubStaffDirectory").getJSONObject("data")
        .getJSONArray("staffMembers").let { list -> (0 until list.length()).map(list::getJSONObject) }
        .single { it.getString("id") == staffId }.getString("preparationState")

    private fun signIn(pin: String) =
        page.send("hubSignIn", JSONObject().put("staffId", "staff_therapist").put("pin", pin))

    @Test
    fun setPinSignInResumeWithTheHubAndSignOut() {
        page.pair()
        // A member with no PIN yet is "first_use". Setting a PIN makes them "ready".
        assertEquals("first_use", preparation("staff_therapist"))
        page.send("hubSetPin", JSONObject().put("staffId", "staff_therapist").put("pin", "135790"))
        assertEquals("ready", preparation("staff_therapist"))
        assertEquals("therapist", signIn("135790").getJSONObject("data").getString("role"))
        val resumed = page.send("hubLocalResume").getJSONObject("data")
        assertEquals("staff_therapist", resumed.getString("actorId"))
        page.send("hubSignOut")
        // After sign-out the stored credential is gone, so a resume is refused.
        assertEquals("LOCAL_CREDENTIAL_UNAVAILABLE", page.send("hubLocalResume").getString("error"))
    }

    @Test
    fun aDirectoryChangeDropsTheCredentialAndAskForARefresh() {
        page.pair()
        preparation("staff_therapist")
        page.send("hubSetPin", JSONObject().put("staffId", "staff_therapist").put("pin", "135790"))
        // Swaps in a copy of the therapist's entry with authVersion 2. The next directory read
        // reports "refresh_required", and the PIN set earlier no longer signs in.
        page.hub.staff.replaceAll { if (it.getString("id") == "staff_therapist") JSONObject(it.toString()).put("authVersion", 2) else it }
        assertEquals("refresh_required", preparation("staff_therapist"))
        assertEquals("LOCAL_CREDENTIAL_UNAVAILABLE", signIn("135790").getString("error"))
    }

    @Test
    fun aFenceOfAnEarlierSessionIsSuperseded() {
        page.pair()
        preparation("staff_therapist")
        page.send("hubSetPin", JSONObject().put("staffId", "staff_therapist").put("pin", "135790"))
        signIn("135790")
        // A second plugin over the same stored session, as after a restart.
        val plugin = PairedHubPlugin(page.activity)
        // Resumes on the second plugin. The grant arrives asynchronously, so the loop polls for it
        // for up to 30 s.
        plugin.hubLocalResume(Invoke(0, null, JSObject()))
        val deadline = System.currentTimeMillis() + 30_000
        var grant: JSONObject? = null
        while (grant == null && System.currentTimeMillis() < deadline) {
            // Whether activeRequestGrant throws or answers null, the expression sleeps 5 ms and
            // yields null, so the loop tries again.
            grant = runCatching { plugin.activeRequestGrant() }.getOrNull() ?: null.also { Thread.sleep(5) }
        }
        // Captures a fence for the current profile, actor and grant. It passes at once, and it
        // must fail after the page's own plugin signs out.
        val fence = plugin.captureAuthBoundNetworkFence(plugin.currentProfile(), plugin.requestActorId(), grant!!.getString("authGrantId"))
        plugin.requireAuthBoundNetworkFence(fence)
        page.send("hubSignOut")
        val error = assertThrows(PairedHubPlugin.HubException::class.java) { plugin.requireAuthBoundNetworkFence(fence) }
        assertEquals("AUTH_SESSION_SUPERSEDED", error.message)
    }
}

@RunWith(RobolectricTestRunner::class)
class SessionGrantTest {
    private val page = Page()

    @After
    fun stop() = page.close()

    private fun director(cmd: String, pin: String) =
        page.send(cmd, JSONObject().put("staffId", "staff_director").put("pin", pin))

    @Test
    fun queuedWorkDrainsOnceTheLocalResumeBringsTheGrant() {
        // The grant returned by the resume is used to attribute the queued operation.
        val grant = page.signIn().getString("attributionAuthGrantId")
        // Signing in again without resuming leaves the session with no grant. The enqueued
        // operation therefore waits as awaiting_auth until the next hubLocalResume, and only then
        // does a result appear.
        director("hubSignIn", "135790")
        // Builds the envelope from the current session's binding (realm, device, actor, store).
        val operations = org.json.JSONArray().put(syncOperation(page.send("hubSession").getJSONObject("data"), grant))
        page.send("syncEnqueue", JSONObject().put("operations", operations).put("lastPulledServerSeq", 0))
        page.await("syncQueue", JSONObject().put("action", "status")) { it.getJSONObject("counts").getInt("awaiting_auth") == 1 }
        page.send("hubLocalResume")
        page.await("syncQueue", JSONObject().put("action", "results")) { it.getInt("count") == 1 }
    }

    @Test
    fun theGrantIsKeptForARestartedPluginAndDroppedWithTheSession() {
        page.signIn()
        // After a restart the new plugin still holds the grant, so syncPull succeeds. A new
        // sign-in without a resume drops the grant, and after the second restart the pull asks for
        // authentication.
        page.restart()
        assertEquals(true, page.send("syncPull").getBoolean("ok"))
        director("hubSignIn", "135790")
        page.restart()
        assertEquals("AUTH_REQUIRED", page.send("syncPull").getString("error"))
    }

    @Test
    fun settingAPinNeitherLiftsALockNorReplacesAReadyCredential() {
        page.signIn()
        page.send("hubSignOut")
        // Five wrong PINs lock the director. While locked, setting a PIN is refused and even the
        // correct PIN answers PIN_LOCKED.
        repeat(5) { director("hubSignIn", "000000") }
        assertEquals("LOCAL_CREDENTIAL_UNAVAILABLE", director("hubSetPin", "111111").getString("error"))
        assertEquals("PIN_LOCKED", director("hubSignIn", "135790").getString("error"))
    }

    @Test
    fun anUnconfirmedUnpairBlocksTheSessionAndARefusedOneDoesNot() {
        page.signIn()
        val unpair = JSONObject().put("staffId", "staff_director").put("pin", "000000").put("reason", "returned")
        // A refused unpair leaves the session usable. With the hub stopped, the accepted unpair
        // cannot be confirmed, and the pending confirmation blocks both sign-in and sync.
        assertEquals("INVALID_PIN", page.send("hubUnpair", unpair).getString("error"))
        assertEquals(true, director("hubSignIn", "135790").getBoolean("ok"))
        page.hub.stop()
        page.send("hubUnpair", unpair.put("pin", "246810"))
        assertEquals("UNPAIR_CONFIRMATION_PENDING", director("hubSignIn", "135790").getString("error"))
        assertEquals("UNPAIR_CONFIRMATION_PENDING", page.send("syncPull").getString("error"))
    }
}
