/*
 * Checks the shell that MainActivity builds around the web view: a privacy cover with FLAG_SECURE
 * that stays until the page acknowledges the current shop-presence revision, the bottom padding
 * taken from window insets, and navigation from a widget's launch intent. The first two tests
 * close their Page at once, which stops only its hub; the activity and the captured scripts stay
 * usable. The third test builds the activity itself, with no Page.
 */
package kr.co.branonia.charting.demo

import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @Test
    fun startShowsCoverUntilThePageAcknowledgesTheCurrentRevision() {
        val page = Page()
        page.close()
        val content = page.content
        // The cover is the only TextView among the content's children.
        val cover = (0 until content.childCount).map(content::getChildAt).filterIsInstance<TextView>().single()
        fun secure() = page.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        fun events() = page.scripts.filter { "branonia:shop-presence" in it }
        // Reads the current revision from the last shop-presence event the shell sent to the page.
        val revision = Regex("\"revision\":(\\d+)").find(events().last())!!.groupValues[1].toLong()
        assertEquals(View.VISIBLE, cover.visibility)
        assertTrue(secure())

        // A revision that is not a number is refused as INVALID_REQUEST.
        assertEquals("INVALID_REQUEST", page.send("privacyUiReady", JSONObject().put("revision", "drawn")).getString("error"))
        val before = events().size
        // A revision one ahead of the current one does not lift the cover, and exactly one more
        // shop-presence event is sent.
        page.send("privacyUiReady", JSONObject().put("revision", revision + 1).put("state", JSONObject().put("revision", revision + 1)))
        assertEquals(View.VISIBLE, cover.visibility)
        assertEquals(before + 1, events().size)

        // Only the matching revision hides the cover, once the main looper has run. FLAG_SECURE
        // stays set afterwards.
        val answer = page.send("privacyUiReady", JSONObject().put("revision", revision).put("state", JSONObject().put("revision", revision)))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, cover.visibility)
        assertTrue(secure())
        assertEquals(true, answer.getBoolean("ok"))
    }

    @Test
    fun theSafeAreaPadsTheMandatoryGestureInsetNotTheWholeGestureArea() {
        val page = Page()
        page.close()
        // The bottom of the gesture area is 60, but only 24 of it is mandatory. The padding must
        // follow the mandatory 24.
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemGestures(), Insets.of(30, 0, 30, 60))
            .setInsets(WindowInsetsCompat.Type.mandatorySystemGestures(), Insets.of(0, 0, 0, 24))
            .build()
        ViewCompat.dispatchApplyWindowInsets(page.content, insets)
        assertEquals(24, page.content.paddingBottom)
    }

    @Test
    fun widgetNavigationOfTheLaunchIntentReachesThePageOnce() {
        val scripts = mutableListOf<String>()
        // Without a Page, the listener is set here to collect the scripts the activity sends.
        Rust.pageListener = { scripts += it }
        val intent = android.content.Intent().putExtra(AppointmentWidgetProvider.EXTRA_NAVIGATION, "appointments?new=1")
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // A later, empty intent must not deliver the navigation again, so exactly one matching
        // script is expected.
        controller.newIntent(android.content.Intent())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, scripts.count { "branonia:widget-navigation" in it && "appointments?new=1" in it })
    }
}
