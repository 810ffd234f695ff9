package unnamed

import android.view.View
import android.webkit.WebView

/** View binding of layout activity_webview: its root and the WebView (id webView). */
class ActivityWebviewBinding(
    val root: View,
    val webView: WebView
)
