/*
 * Lets page JavaScript call postMessage through the WebView bridge. Each non-null message goes to
 * Rust.ipc together with the view id and the client's current URL.
 */
package kr.co.branonia.charting.demo

import android.webkit.JavascriptInterface

class Ipc(val webView: RustWebView, val webViewClient: RustWebViewClient) {
  @JavascriptInterface
  fun postMessage(message: String?) {
    if (message != null) {
      Rust.ipc(
        webView.id,
        webViewClient.currentUrl,
        message,
      )
    }
  }
}
