package kr.co.branonia.charting.demo

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import org.json.JSONObject

// Keeps the Shop WebView hidden behind FLAG_SECURE and a full-screen cover until the page
// has drawn a frame for the current guard revision.
internal class ShopPrivacyScreenBridge(private val activity: Activity) {
  /**
   * Guard callbacks are moved onto the UI thread, since publish touches the cover and the WebView.
   */
  private val guard = ShopPresenceGuard.get(activity)
  private var web: WebView? = null
  private var cover: TextView? = null
  private var resumed = false
  private var frame = 0L
  private val listener: () -> Unit = { activity.runOnUiThread { publish() } }

  init {
    guard.listen(listener)
  }

  fun attach(view: WebView) {
    web = view
    // Full-screen cover that also swallows touches until the page acknowledges a drawn frame.
    val root = activity.findViewById<ViewGroup>(android.R.id.content)
    cover = TextView(activity).apply {
      text = "고객정보 보호 상태를 확인하고 있습니다."; gravity = Gravity.CENTER
      setTextColor(0xFF13314D.toInt()); setBackgroundColor(Color.WHITE)
      isClickable = true; isFocusable = true
      importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }
    root.addView(cover, FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    // Also keep the task switcher from taking a screenshot.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      activity.setRecentsScreenshotEnabled(false)
    }
    protect()
    publish()
  }

  private fun protect() {
    frame += 1
    activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    // The cover is shown together with FLAG_SECURE, and any pending frame request is invalidated.
    cover?.visibility = View.VISIBLE
    cover?.bringToFront()
  }

  private fun publish() {
    if (!resumed) return // only a resumed Activity emits Shop state
    val status = guard.status()
    // A status without a "protected" key counts as protected.
    if (status.optBoolean("protected", true)) protect() // re-show the cover while protected
    web?.evaluateJavascript(
      """
      (() => { const s = $status;
        if (s.protected) document.documentElement.dataset.shopProtected = 'true';
        window.dispatchEvent(new CustomEvent('branonia:shop-presence', {detail:s}));
      })();
    """.trimIndent(), null)
  }

  // Only Resumed may clear the cover; visual-state acknowledgement alone is not enough.
  fun resume() {
    resumed = true; protect(); publish()
  }

  fun pause() {
    resumed = false; protect()
  }

  fun ready(revision: Long, state: JSONObject) {
    activity.runOnUiThread {
      // The acknowledged revision must match both the guard's current revision and the page's own
      // state; otherwise the status is sent again so the page can acknowledge the right revision.
      if (!resumed || revision != guard.status().optLong("revision") ||
          revision != state.optLong("revision")) { publish(); return@runOnUiThread }
      val view = web ?: return@runOnUiThread
      // Bumping frame supersedes any earlier pending request, so only the latest ready call can
      // clear the cover.
      frame += 1
      val request = frame
      view.postVisualStateCallback(request, object : WebView.VisualStateCallback() {
        override fun onComplete(requestId: Long) {
          // Checked again on completion because pause, protect or a new revision can land before
          // the frame is drawn.
          if (!resumed || frame != request || guard.status().optLong("revision") != revision) return
          cover?.visibility = View.GONE
          // FLAG_SECURE is dropped only for a state that is not protected.
          if (!state.optBoolean("protected", true)) activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
      })
    }
  }

  fun dispose() {
    guard.unlisten(listener); web = null; cover = null
  }
}
