/*
 * Hosts the app's WebView and wires platform events into helpers: widget navigation intents,
 * safe-area padding of the content view, a privacy screen and a frame resumer. The WebView is
 * wrapped as a ResumeFrameTarget so the resumer can check drawability, post and cancel frames,
 * refresh layout and wait for visual state. Resume is forwarded after super, while pause and
 * destroy are forwarded before super. privacyScreen and frameResumer start work only after the
 * WebView is attached to a window.
 */
package kr.co.branonia.charting.demo

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.activity.enableEdgeToEdge
import androidx.core.view.ViewCompat
import org.json.JSONObject

class MainActivity : TauriActivity() {
  private val frameResumer = WebViewFrameResumer()
  /**
   * Built lazily on first use, by which time the activity exists.
   */
  private val privacyScreen by lazy { ShopPrivacyScreenBridge(this) }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Called before super.onCreate so the window is already edge-to-edge when the content view
    // gets its inset listener.
    enableEdgeToEdge()
    super.onCreate(savedInstanceState)
    // Handles the launch intent here; onNewIntent does the same for intents delivered to a running
    // instance.
    AppointmentWidgetProvider.acceptNavigation(intent)
    installWebViewSafeArea(findViewById(android.R.id.content))
  }

  override fun onNewIntent(intent: android.content.Intent) {
    super.onNewIntent(intent)
    AppointmentWidgetProvider.acceptNavigation(intent)
  }

  override fun onWebViewCreate(webView: WebView) {
    super.onWebViewCreate(webView)
    // If not yet attached, a one-shot listener removes itself and attaches once the view reaches a
    // window.
    if (webView.isAttachedToWindow) privacyScreen.attach(webView)
    else webView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
      override fun onViewAttachedToWindow(view: View) {
        webView.removeOnAttachStateChangeListener(this)
        privacyScreen.attach(webView)
      }
      override fun onViewDetachedFromWindow(view: View) = Unit
    })
    frameResumer.attach(
      object : ResumeFrameTarget {
        // A frame counts as drawable only when the view is attached, shown, focused and has a
        // non-zero size.
        override fun isDrawable(): Boolean =
          webView.isAttachedToWindow &&
            webView.isShown &&
            webView.hasWindowFocus() &&
            webView.width > 0 &&
            webView.height > 0

        override fun postFrame(frame: Runnable) {
          webView.postOnAnimation(frame)
        }

        override fun removeFrame(frame: Runnable) {
          webView.removeCallbacks(frame)
        }
        override fun refreshBoundsAndDraw() {
          // Re-requesting insets on the content view reruns the safe-area listener before the
          // WebView is laid out and redrawn.
          ViewCompat.requestApplyInsets(findViewById(android.R.id.content))
          webView.requestLayout()
          webView.invalidate()
        }
        // The request id is passed through, and complete receives the id the WebView reports back.
        override fun awaitVisualState(requestId: Long, complete: (Long) -> Unit) {
          webView.postVisualStateCallback(
            requestId,
            object : WebView.VisualStateCallback() {
              override fun onComplete(completedId: Long) {
                complete(completedId)
              }
            },
          )
        }
        override fun drawReadyFrame() {
          webView.postInvalidateOnAnimation()
        }
      },
    )
    // The first frame is requested only once attached, using the same one-shot listener pattern as
    // above.
    if (webView.isAttachedToWindow) frameResumer.requestFrame()
    else webView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
      override fun onViewAttachedToWindow(view: View) {
        webView.removeOnAttachStateChangeListener(this)
        frameResumer.requestFrame()
      }
      override fun onViewDetachedFromWindow(view: View) = Unit
    })
  }

  override fun onResume() {
    super.onResume()
    privacyScreen.resume()
    frameResumer.resume()
  }

  override fun onPause() {
    privacyScreen.pause()
    frameResumer.pause()
    super.onPause()
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    // Forwarded because isDrawable depends on window focus.
    frameResumer.focusChanged(hasFocus)
  }

  override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
    super.onConfigurationChanged(newConfig)
    // A configuration change can alter size and insets, so a fresh frame is requested.
    frameResumer.requestFrame()
  }

  override fun onDestroy() {
    privacyScreen.dispose()
    frameResumer.dispose()
    super.onDestroy()
  }

  /**
   * Passes a revision and state from the web side to the privacy screen.
   */
  internal fun privacyUiReady(revision: Long, state: JSONObject) {
    privacyScreen.ready(revision, state)
  }
}
