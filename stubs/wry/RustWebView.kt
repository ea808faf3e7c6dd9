// Stand-in for wry's generated WebView classes: the page's WebView carries Ipc as its JavaScript
// interface, and every script sent to the page is also handed to Rust.pageListener (the console and
// the tests read the page's side there). Drawing is the renderer's: a visual-state request completes
// on the next frame.
package kr.co.branonia.charting.demo

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient

class RustWebViewClient : WebViewClient() {
    var currentUrl: String = "about:blank"

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        currentUrl = url
        super.onPageStarted(view, url, favicon)
    }
}

class RustWebView(context: Context, client: RustWebViewClient) : WebView(context) {
    init {
        id = View.generateViewId()
        settings.javaScriptEnabled = true
        webViewClient = client
        addJavascriptInterface(Ipc(this, client), "ipc")
    }

    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        super.evaluateJavascript(script, resultCallback)
        Rust.pageListener?.invoke(script)
    }

    override fun postVisualStateCallback(requestId: Long, callback: VisualStateCallback) {
        postOnAnimation { callback.onComplete(requestId) }
    }
}
