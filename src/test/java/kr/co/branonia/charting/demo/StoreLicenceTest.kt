/*
 * Checks the store licence commands and the Android package updates through the page, against the
 * hub. StoreLicenceTest: with nothing granted on the hub, the status answers carry no grant and
 * every issue or start fails; an entitlement proof is kept and served as "last_confirmed" while
 * the hub is unreachable, but only to the actor it was issued to; and without a published package
 * no update or trial is offered. AppUpdateTest publishes packages through hub.packages. It follows
 * a chunked download with its hash check, the install permission and the installer intent,
 * refusals for another signer or a version that is not newer, and the trial journal.
 */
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kr.co.branonia.charting.demo.console.AndroidOs
import kr.co.branonia.charting.demo.console.ShadowLinuxRename
import kr.co.branonia.charting.demo.hub.StoreHubPackages

@RunWith(RobolectricTestRunner::class)
class StoreLicenceTest {
    private val page = Page()

    @After
    fun stop() = page.close()

    /**
     * Wraps the request with "expected" set to the current hubSession data. The session is read
     * afresh on each call, so the exchange binds to whoever is signed in at that moment.
     */
    private fun exchange(cmd: String, request: JSONObject) =
        page.send(cmd, JSONObject().put("expected", page.send("hubSession").getJSONObject("data")).put("request", request))

    /**
     * Each issue carries a fresh requestId.
     */
    private fun issue() = JSONObject().put("action", "issue").put("requestId", UUID.randomUUID().toString())

    @Test
    fun planTrialAndEntitlementShowNoGrantNotStartedAndNotAllowed() {
        page.signIn()
        val plan = exchange("storePlan", JSONObject().put("action", "status").put("requestId", UUID.randomUUID().toString()))
        assertEquals("current", plan.getJSONObject("data").getString("freshness"))
        // The plan status is current but its proof carries no grant, and issuing a plan fails.
        assertTrue(plan.getJSONObject("data").getJSONObject("proof").getJSONObject("payload").isNull("grant"))
        assertEquals("HQ_STORE_PLAN_UNAVAILABLE", exchange("storePlan", issue().put("planId", "free").put("confirmed", true)).getString("error"))

        val trial = exchange("storeTrial", JSONObject().put("action", "status")).getJSONObject("data").getJSONObject("status")
        assertTrue(trial.isNull("trial"))
        assertEquals("not_started", trial.getString("phase"))
        assertEquals("HQ_STORE_TRIAL_UNAVAILABLE", exchange("storeTrial", JSONObject().put("action", "start").put("confirmed", true)).getString("error"))

        // The entitlement decision is not allowed because no entitlement is available. The device
        // lease, which takes "expected" at the top level, is refused in the same way.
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
        // With the hub stopped, the proof served must be byte-for-byte the confirmed one.
        // canonicalJson makes key order irrelevant to the comparison.
        page.hub.stop()
        val fallback = exchange("storeWorkEntitlement", issue()).getJSONObject("data")
        assertEquals("last_confirmed", fallback.getString("freshness"))
        assertEquals(PairedHubProtocol.canonicalJson(confirmed), PairedHubProtocol.canonicalJson(fallback.getJSONObject("proof")))
        // The plan has no kept proof to fall back on, so it answers "unavailable".
        assertEquals("unavailable", exchange("storePlan", JSONObject().put("action", "status").put("requestId", UUID.randomUUID().toString()))
            .getJSONObject("data").getString("freshness"))
        // The director's kept proof is not the therapist's.
        page.hub.start()
        // The therapist signs in and resumes while the hub is up. Once it is stopped again, the
        // director's kept proof is not served to them.
        page.send("hubSetPin", JSONObject().put("staffId", "staff_therapist").put("pin", "135790"))
        page.send("hubSignIn", JSONObject().put("staffId", "staff_therapist").put("pin", "135790"))
        page.send("hubLocalResume")
        page.hub.stop()
        assertTrue(exchange("storeWorkEntitlement", issue()).getJSONObject("data").isNull("proof"))
    }

    @Test
    fun noUpdateOrTrialPackageIsAvailable() {
        page.signIn()
        assertFalse(page.send("appUpdate", JSONObject().put("action", "status")).getJSONObject("data").getBoolean("available"))
        assertFalse(page.send("androidTrial", JSONObject().put("action", "status")).getJSONObject("data").getBoolean("available"))
        // Without a trial selected by a status call, prepare is refused.
        assertEquals("ANDROID_TRIAL_NOT_SELECTED", page.send("androidTrial", JSONObject().put("action", "prepare")).getString("error"))
        assertTrue(page.send("androidTrial", JSONObject().put("action", "read")).getJSONObject("data").isNull("record"))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLinuxRename::class])
class AppUpdateTest {
    private val page = Page()
    private val os = AndroidOs()

    @After
    fun stop() {
        os.close()
        page.close()
    }

    /**
     * Format versions as the client reports them. The trial calls send this together with the
     * clinic database's name and version.
     */
    private val observation = JSONObject().put("clientFormats", JSONObject().put("clinicDatabase", 1))
        .put("rendererFormats", JSONObject().put("clinicDatabase", 1)).put("openedClinicDatabaseVersion", 1)
    /**
     * Two full chunks plus 10 bytes, so a download spans three chunks. The repeating fill gives
     * each chunk different contents.
     */
    private val bytes = ByteArray(PairedHubProtocol.ANDROID_PACKAGE_CHUNK_BYTES * 2 + 10) { (it % 251).toByte() }

    private fun update(action: String) = page.send("appUpdate", JSONObject().put("action", action))
    private fun trial(action: String) = page.send("androidTrial", JSONObject().put("action", action).put("observation", observation)
        .put("database", JSONObject().put("name", "clinic").put("version", 1)))

    @Test
    fun anUpdateIsFetchedInChunksCheckedAndHandedToTheInstaller() {
        page.signIn()
        // Version 0.4.0 with code 1090, signed with os.signerSha256, the same signer as the
        // installed app.
        page.hub.packages.publish(bytes, "0.4.0", 1090, os.signerSha256)
        assertTrue(update("status").getJSONObject("data").getBoolean("available"))
        // One spoiled chunk fails the hash check. The retry fetches a clean copy.
        page.hub.packages.spoilNextChunk = true
        assertEquals("ANDROID_UPDATE_HASH_MISMATCH", update("download").getString("error"))
        assertEquals(true, update("download").getJSONObject("data").getBoolean("downloaded"))
        // Installing needs the install permission. Once it is allowed, the installer is started.
        assertEquals("ANDROID_UPDATE_INSTALL_PERMISSION_REQUIRED", update("install").getString("error"))
        os.allowInstalls(true)
        assertEquals(true, update("install").getBoolean("ok"))
        // The installer gets the APK type, a content URI and the read grant for it.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", started.type)
        assertEquals("content", started.data?.scheme)
        assertTrue(started.flags and android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun anOfferOfAnotherSignerOrNoNewerVersionIsRefused() {
        page.signIn()
        // A different signer is refused at status. So is version 0.3.9 with code 1089.
        page.hub.packages.publish(bytes, "0.4.0", 1090, "0".repeat(64))
        assertEquals("ANDROID_UPDATE_SIGNER_MISMATCH", update("status").getString("error"))
        page.hub.packages.publish(bytes, "0.3.9", 1089, os.signerSha256)
        assertEquals("ANDROID_UPDATE_VERSION_INVALID", update("status").getString("error"))
    }

    @Test
    fun theTrialCandidateIsPreparedFetchedRecheckedAndAwaitsTheRestart() {
        page.signIn()
        // The trial package declares formats that match the observation's client formats, so it is
        // offered as a trial candidate.
        page.hub.packages.publish(bytes, "0.4.0-trial", 1090, os.signerSha256, StoreHubPackages.TrialFormats(observation.getJSONObject("clientFormats")))
        assertTrue(trial("status").getJSONObject("data").getBoolean("available"))
        trial("prepare")
        assertEquals(true, trial("download").getJSONObject("data").getBoolean("downloaded"))
        os.allowInstalls(true)
        assertEquals(true, trial("install").getBoolean("ok"))
        // After install the trial waits for the app to restart.
        assertEquals("awaiting_restart", trial("observe").getJSONObject("data").getString("state"))
    }

    @Test
    fun aPrepareThatDoesNotMatchItsStatusKeepsTheRecordedAttempt() {
        page.signIn()
        page.hub.packages.publish(bytes, "0.4.0-trial", 1090, os.signerSha256, StoreHubPackages.TrialFormats(observation.getJSONObject("clientFormats")))
        trial("status")
        trial("prepare")
        val record = trial("read").getJSONObject("data").getJSONObject("record")
        var blob: ByteArray? = null
        // Builds a second journal over an in-memory blob, with a signer and verifier that accept
        // each other. It is fed from the attempt already recorded by the page.
        val journal = AndroidTrialInstallJournal(object : AndroidTrialInstallJournal.BlobIo {
            override fun read() = blob
            override fun write(bytes: ByteArray) { blob = bytes }
        }, { "signed" }, { _, signature -> signature == "signed" }, "process")
        val binding = record.getJSONObject("profile")
        // Rebuilds the device profile from the recorded one, with the device id as given. The
        // endpoint and certificate are left empty.
        fun prepare(deviceId: String) = journal.prepare(
            record.getJSONObject("status"), record.getJSONObject("observation"), record.getJSONObject("database"),
            PairedHubProtocol.DeviceProfile(endpoint = "", realmId = binding.getString("realmId"), certDerBase64 = "",
                spkiSha256 = binding.getString("spkiSha256"), deviceId = deviceId, storeId = binding.getString("storeId")),
            record.getJSONObject("nativeStorage"), record.getString("installedApkSha256"),
        )
        // The first prepare matches the recorded status, so it records an attempt.
        val attempt = prepare(binding.getString("deviceId")).getString("attemptId")
        // The status names this device, not the one the second attempt is for.
        assertEquals("ANDROID_UPDATE_TRIAL_SELECTION_CHANGED", runCatching { prepare("dev_another") }.exceptionOrNull()?.message)
        // The refused second prepare leaves the first attempt in the journal.
        assertEquals(attempt, journal.read()!!.getString("attemptId"))
    }
}
