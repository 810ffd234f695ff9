/*
 * Configures a WebView for the web screen. attach turns on scripts, DOM storage, wide viewport and
 * autoplay without a user gesture. It accepts first- and third-party cookies, installs the given
 * WebViewClient, and adds a chrome client that hands the page's file-chooser requests to
 * onFileRequest.
 */
package unnamed

import android.net.Uri
import android.util.Log
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Sets up the web screen's WebView: settings, cookies, the URL client and a chrome client that
 * passes the page's file requests to onFileRequest.
 */
class WebViewController(
    val webView: WebView,
    private val client: WebViewClient,
    private val onFileRequest: (ValueCallback<Array<Uri>>) -> Boolean,
    val tag: String
) {
    fun attach(view: WebView) {
        Log.i("WebViewController", "[WEB][$tag][WebViewController][CONFIG] attach")
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            loadWithOverviewMode = true
            useWideViewPort = true
            mediaPlaybackRequiresUserGesture = false
        }
        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookie acceptance is set per WebView, so it needs the view, while
        // setAcceptCookie applies to the whole process.
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, true)
        view.webViewClient = client
        view.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                Log.i("WebViewController", "[WEB][$tag][WebViewController][FILE_CHOOSER] request")
                // A null callback declines the request without calling onFileRequest. Otherwise
                // the handler's Boolean tells the WebView whether it took the request, and a taken
                // callback must later receive the picked URIs or null.
                return filePathCallback != null && onFileRequest(filePathCallback)
            }
        }
    }
}
