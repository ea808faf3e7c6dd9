/*
 * Drives the appointment widget end to end under Robolectric. It writes a paired profile into
 * prefs, has ShopPresenceGuard publish one busy block for today, creates a widget through the
 * shadow AppWidgetManager and reads the rendered views back. markReceived runs after the publish,
 * so the view read afterwards shows today's block. The add button is checked last, through the
 * activity that its click starts.
 */
package kr.co.branonia.charting.demo

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import java.time.temporal.WeekFields
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppointmentWidgetTest {
    @Test
    fun receivedExchangeShowsTodaysBusyBlockAndTheAddButtonOpensTheNewAppointmentRoute() {
        val context = RuntimeEnvironment.getApplication()
        // Runs before any guard is fetched, so the guard starts with nothing published, as the
        // next assertion expects.
        resetAppSingletons()
        // Nothing published yet: savedAt is there, as JSON null.
        assertTrue(ShopPresenceGuard.get(context).calendar().has("savedAt"))
        val pairing = listOf("realm-1", "device-1", "store-1", "spki-1")
        context.getSharedPreferences("bc_paired_hub_profile_v1", 0).edit()
            .putString("realmId", pairing[0]).putString("deviceId", pairing[1])
            .putString("storeId", pairing[2]).putString("spkiSha256", pairing[3]).commit()
        val guard = ShopPresenceGuard.get(context)
        // The authorizer returns, as a JSON array, the same four values just written to the
        // profile prefs, so both sides name one pairing.
        guard.attachLocalAuthorizer { JSONArray(pairing).toString() }
        val today = LocalDate.now()
        guard.publishCalendar(JSONArray().put(JSONObject().put("date", today.toString()).put("start", "10:00").put("end", "11:00")))

        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        val id = widgets.createWidget(AppointmentWidgetProvider::class.java, R.layout.appointment_widget)
        AppointmentWidgetProvider.markReceived(context)

        val view = widgets.getViewFor(id)
        // The first day of the current week under the default locale; previousOrSame keeps today
        // when today is already that day.
        val first = today.with(TemporalAdjusters.previousOrSame(WeekFields.of(Locale.getDefault()).firstDayOfWeek))
        // The index is the number of days since the week start, 0 to 6; with Monday as the first
        // day and today a Wednesday, it is 2 and picks appointment_day_2.
        val cell = intArrayOf(
            R.id.appointment_day_0, R.id.appointment_day_1, R.id.appointment_day_2, R.id.appointment_day_3,
            R.id.appointment_day_4, R.id.appointment_day_5, R.id.appointment_day_6,
        )[(today.toEpochDay() - first.toEpochDay()).toInt()]
        // The cell shows the day of the month, a line break, then the number of busy blocks that
        // day, here 1.
        assertEquals("${today.dayOfMonth}\n1", view.findViewById<TextView>(cell).text.toString())
        assertTrue(view.findViewById<TextView>(R.id.appointment_widget_status).text.startsWith("Last received"))
        assertEquals(View.GONE, view.findViewById<View>(R.id.appointment_widget_empty).visibility)

        view.findViewById<View>(R.id.appointment_widget_add).performClick()
        val started = shadowOf(context).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals("appointments?new=1", started.getStringExtra(AppointmentWidgetProvider.EXTRA_NAVIGATION))
    }
}
