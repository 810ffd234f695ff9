/*
 * Forwards the page's print request: the script calls in on a background bridge thread, so the
 * print handler runs on the UI thread with the activity's WebView.
 */
package unnamed

import android.webkit.JavascriptInterface
import com.talvovex.app.views.WebViewActivity

/** The page's window.print(), as the injected script calls AndroidPrint.onPrintTriggered(). */
class PrintInterface(private val activity: WebViewActivity) {
    @JavascriptInterface
    fun onPrintTriggered() {
        ValueKind.logInfo(activity.sessionId, "PrintInterface", "PRINT", "onPrintTriggered()")
        activity.runOnUiThread {
            activity.navigationHandler.printHandler(activity.mWebView)
        }
    }
}
