package unnamed

import com.talvovex.app.views.WebViewActivity

/**
 * Back on the web screen: goes back in the WebView's history while there is one, otherwise
 * steps aside for one press so the dispatcher's fallback (the platform Back) runs.
 */
class BackPressCallback(private val activity: WebViewActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        val webView = activity.mWebView
        if (webView.canGoBack()) {
            webView.goBack()
            return
        }
        isEnabled = false
        activity.onBackPressedDispatcher.onBackPressed()
        isEnabled = true
    }
}
