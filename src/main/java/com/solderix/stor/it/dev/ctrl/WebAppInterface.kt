/*
 * Forwards the page's JavaScript calls to the activity. Bridge calls arrive on a WebView thread,
 * so broadcast hops to the UI thread, while perm and downloadFile run where they are called.
 */
package com.solderix.stor.it.dev.ctrl

import android.webkit.JavascriptInterface
import android.webkit.WebView

/** The page's bridge, registered by initdom as NativeJavascriptInterface. */
class WebAppInterface(private val activity: FullscreenActivity, private val webView: WebView) {

    @JavascriptInterface
    fun broadcast(s: String) {
        activity.runOnUiThread { activity.broadreceive(s) }
    }

    @JavascriptInterface
    fun perm(i: Int, rdwt: Int): Int = activity.perm(i, rdwt)

    @JavascriptInterface
    fun downloadFile(fileName: String, desc: String, url: String) = activity.downloadFile(fileName, desc, url)
}
