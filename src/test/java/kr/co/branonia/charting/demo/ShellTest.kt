package kr.co.branonia.charting.demo

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.startup.InitializationProvider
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
        val scripts = mutableListOf<String>()
        Rust.pageListener = { scripts += it }
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${BuildConfig.APPLICATION_ID}.androidx-startup")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        val children = (0 until content.childCount).map(content::getChildAt)
        val cover = children.filterIsInstance<TextView>().single()
        val ipc = shadowOf(children.filterIsInstance<RustWebView>().single()).getJavascriptInterface("ipc") as Ipc
        fun secure() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        fun events() = scripts.filter { "branonia:shop-presence" in it }
        val revision = Regex("\"revision\":(\\d+)").find(events().last())!!.groupValues[1].toLong()
        assertEquals(View.VISIBLE, cover.visibility)
        assertTrue(secure())

        val before = events().size
        ipc.postMessage("""{"id":1,"cmd":"privacyUiReady","args":{"revision":${revision + 1},"state":{"revision":${revision + 1}}}}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, cover.visibility)
        assertEquals(before + 1, events().size)

        ipc.postMessage("""{"id":2,"cmd":"privacyUiReady","args":{"revision":$revision,"state":{"revision":$revision}}}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, cover.visibility)
        assertTrue(secure())
        assertEquals(true, JSONObject(scripts.last().substringAfter("(").substringBeforeLast(")")).getBoolean("ok"))
    }

    @Test
    fun widgetNavigationOfTheLaunchIntentReachesThePageOnce() {
        val scripts = mutableListOf<String>()
        Rust.pageListener = { scripts += it }
        val intent = android.content.Intent().putExtra(AppointmentWidgetProvider.EXTRA_NAVIGATION, "appointments?new=1")
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        controller.newIntent(android.content.Intent())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, scripts.count { "branonia:widget-navigation" in it && "appointments?new=1" in it })
    }
}
