// Stand-in for the app's native (Rust) library: the lifecycle calls it receives, the registration of
// the app's Tauri plugin once the WebView exists, and the IPC messages of the page, which it hands to
// the PluginManager.
package kr.co.branonia.charting.demo

import android.app.Activity
import android.webkit.WebView
import app.tauri.plugin.PluginManager

object Rust {
    var pageListener: ((String) -> Unit)? = null
    private var pending: Pair<Activity, WebView>? = null

    fun attach(activity: Activity, webView: WebView) {
        pending = activity to webView
    }

    fun create() = Unit

    fun wryCreate() {
        val (activity, webView) = pending ?: return
        pending = null
        PluginManager.load(webView, "pairedHub", PairedHubPlugin(activity))
    }

    fun start() = Unit
    fun resume() = Unit
    fun pause() = Unit
    fun stop() = Unit

    fun ipc(webViewId: Int, url: String, message: String) {
        PluginManager.postIpcMessage(message)
    }
}
