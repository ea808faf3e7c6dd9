// Stand-in for the glue that the Tauri/wry build generates into the app's package: the activity that
// makes the page's WebView, sets it as content and observes its lifecycle for the Rust side.
package kr.co.branonia.charting.demo

import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity

open class WryActivity : ComponentActivity() {
    open val handleBackNavigation: Boolean = true
    private var activityId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activityId = savedInstanceState?.getInt(ACTIVITY_ID_KEY) ?: System.identityHashCode(this)
        lifecycle.addObserver(WryLifecycleObserver)
        lifecycle.addObserver(TauriLifecycleObserver)
        val webView = RustWebView(this, RustWebViewClient())
        setContentView(webView)
        Rust.attach(this, webView)
        onWebViewCreate(webView)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(ACTIVITY_ID_KEY, activityId)
    }

    open fun onWebViewCreate(webView: WebView) = Unit
}
