/*
 * Tests LocalOfflineAuthStore, which keeps staff PINs for signing in without the hub. setPin
 * prepares one staff member for one device profile, signIn checks the PIN and locks after repeated
 * failures, and verifyApproverPin checks the PIN of whoever is signed in. Failures surface as
 * LocalOfflineAuthException and are compared through its codeName, and a stored record altered in
 * prefs makes reads fail.
 */
package kr.co.branonia.charting.demo

import android.app.Application
import android.content.Context
import android.provider.Settings
import kr.co.branonia.charting.demo.keystore.AndroidKeyStoreStub
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalOfflineAuthStoreTest {
    private lateinit var app: Application
    private val profile = PairedHubProtocol.DeviceProfile(
        "https://127.0.0.1:1", "demo-shop", "", "sha256:x", "dev_abcdefgh", "store_main",
    )
    private val staff = JSONObject()
        .put("id", "staff_director")
        .put("displayName", "Director")
        .put("role", "director")
        .put("storeId", "store_main")
        .put("employmentState", "active")
        .put("authVersion", 3)

    @Before
    fun setUp() {
        AndroidKeyStoreStub.install()
        app = RuntimeEnvironment.getApplication()
        // Fixes the boot count, so all calls in a test run in the same boot.
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 7)
    }

    /**
     * Returns the code of the expected exception; a block that returns normally fails the test,
     * and the empty string after fail only satisfies the return type.
     */
    private fun code(block: () -> Unit): String = try {
        block()
        fail("expected LocalOfflineAuthException")
        ""
    } catch (error: LocalOfflineAuthException) {
        error.codeName
    }

    @Test
    fun signInChecksThePinAndLocksAfterFiveFailuresUntilTheWindowPasses() {
        val store = LocalOfflineAuthStore(app)
        // A PIN that contains a letter is refused.
        assertEquals("INVALID_PIN", code { store.setPin(staff, "12a456", profile) })
        store.setPin(staff, "246810", profile)
        assertEquals("ready", store.preparationState(store.read(), "staff_director"))

        val now = 1_700_000_000_000L
        // The last two arguments are the wall clock and the elapsed-time clock; only the second
        // changes below, and the lock is judged on it.
        val authorization = store.signIn("staff_director", "246810", profile, now, 10_000L)
        assertTrue(authorization.id.startsWith("offline_author_"))
        assertEquals("director", authorization.role)
        assertEquals(authorization, store.activeAuthorization())
        // Changing only the deviceId makes the credential unavailable, so it is bound to the
        // profile it was set for.
        assertEquals("LOCAL_CREDENTIAL_UNAVAILABLE", code {
            store.signIn("staff_director", "246810", profile.copy(deviceId = "dev_other"), now, 10_000L)
        })

        // Five wrong PINs at elapsed 20 000 ms reach the limit, and the next try fails with
        // PIN_LOCKED even with the right PIN; the retry at 50 000 ms comes 30 000 ms later.
        repeat(5) {
            assertEquals("INVALID_PIN", code { store.signIn("staff_director", "135790", profile, now, 20_000L) })
        }
        assertEquals("PIN_LOCKED", code { store.signIn("staff_director", "246810", profile, now, 20_000L) })
        // Same boot, 30 s of elapsed time later: the lock has expired.
        store.signIn("staff_director", "246810", profile, now, 50_000L)
    }

    @Test
    fun approverPinUsesTheActiveStaffAndATamperedDocumentFails() {
        val store = LocalOfflineAuthStore(app)
        store.setPin(staff, "246810", profile)
        // Before anyone signs in there is no active staff member whose PIN could be checked.
        assertEquals("LOCAL_CREDENTIAL_UNAVAILABLE", code { store.verifyApproverPin("246810", 0L, 0L) })
        store.signIn("staff_director", "246810", profile, 1_000L, 1_000L)
        store.verifyApproverPin("246810", 2_000L, 2_000L)
        assertEquals("INVALID_PIN", code { store.verifyApproverPin("000000", 2_000L, 2_000L) })

        val prefs = app.getSharedPreferences("bc_local_offline_auth_v1", Context.MODE_PRIVATE)
        val key = prefs.all.keys.single()
        val stored = prefs.getString(key, null)!!
        // The character at index 20 is swapped between A and B, so the stored text always changes
        // in exactly one place.
        val tampered = (if (stored[20] == 'A') 'B' else 'A').let { stored.replaceRange(20, 21, it.toString()) }
        prefs.edit().putString(key, tampered).commit()
        // The changed record fails the read itself, and the approver check fails the same way.
        assertEquals("LOCAL_AUTH_FAILED", code { store.read() })
        assertEquals("LOCAL_AUTH_FAILED", code { store.verifyApproverPin("246810", 3_000L, 3_000L) })
    }
}
