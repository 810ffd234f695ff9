/*
 * Exposes methods that page JavaScript can call and turns those calls into downloads or browser
 * launches. Image URLs are routed by scheme: data: URLs go to DownloadHandler.handleDataUrl, while
 * http(s) URLs are queued on the system DownloadManager and saved as PNG in the public Downloads
 * folder. blob: and other schemes are logged and dropped. The context variant sends the page's
 * user agent, referrer and WebView cookies with the request. onPostMessage reads a JSON message
 * and, for the openBrowserPayment type, opens the given URL in an external app. Every failure is
 * caught and logged with the session id rather than passed back to JavaScript.
 */
package unnamed

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import com.talvovex.app.views.WebViewActivity
import org.json.JSONObject

/**
 * activity is used only to launch external intents; download work uses the activity and session id
 * held by downloadHandler.
 */
class JsBridge(private val activity: WebViewActivity, private val downloadHandler: DownloadHandler, private val tag: String) {
    @JavascriptInterface
    fun downloadImage(url: String) {
        // Only the first 40 characters are logged, so long inline payloads such as data URLs stay
        // short in the log.
        ValueKind.logInfo(tag, "JsBridge", "DOWNLOAD_IMAGE", "prefix=" + url.take(40))
        val handlerActivity = downloadHandler.activity
        val sessionId = downloadHandler.sessionId
        ValueKind.logInfo(sessionId, "DownloadHandler", "DOWNLOAD_IMAGE", "prefix=" + url.take(40))
        if (!url.startsWith("data:")) {
            // A blob: URL only resolves inside the page that created it, so it is logged and not
            // downloaded here.
            if (url.startsWith("blob:")) {
                ValueKind.logWarning(
                    sessionId, "DownloadHandler", "BLOB",
                    "blob url received \u043d\u0430\u043f\u0440\u044f\u043c\u0443\u044e; \u043e\u0436\u0438\u0434\u0430\u0435\u043c base64 \u0447\u0435\u0440\u0435\u0437 JS",
                    null
                )
                return
            }
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                ValueKind.logWarning(sessionId, "DownloadHandler", "UNKNOWN", "unknown format", null)
                return
            }
            try {
                val request = DownloadManager.Request(Uri.parse(url))
                // The MIME type is always image/png, whatever the server sends, which matches the
                // .png file name below.
                request.setMimeType("image/png")
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // A millisecond timestamp gives names like qr_code_<millis>.png, so repeated
                // downloads do not overwrite each other.
                request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    "qr_code_" + System.currentTimeMillis() + ".png"
                )
                // The download service is taken from the handler's activity, not from this
                // bridge's activity field.
                val downloadManager = handlerActivity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                downloadManager.enqueue(request)
                ValueKind.logInfo(sessionId, "DownloadHandler", "DOWNLOAD_HTTP", "enqueued url=$url")
            } catch (e: Exception) {
                ValueKind.logError(sessionId, "DownloadHandler", "ERROR", "HTTP image download failed: ${e.message}", e)
            }
            return
        }
        // Data URL: decode the Base64 payload after the comma and save it to Downloads
        downloadHandler.handleDataUrl(url)
    }

    @JavascriptInterface
    fun downloadImageFailed(url: String) {
        ValueKind.logWarning(tag, "JsBridge", "DOWNLOAD_FAILED", url, null)
    }

    /**
     * Unlike downloadImage there is no scheme check, so a non-http(s) imageUrl makes the Request
     * constructor throw, which the catch below logs.
     */
    @JavascriptInterface
    fun downloadImageWithContext(imageUrl: String, pageUrl: String, userAgent: String) {
        Log.i("JsBridge", "[WEB][$tag][JsBridge][DOWNLOAD_IMG_CTX] img=$imageUrl page=$pageUrl")
        val sessionId = downloadHandler.sessionId
        try {
            Log.i("DownloadHandler", "[WEB][$sessionId][DownloadHandler][DOWNLOAD_IMG_CTX] img=$imageUrl page=$pageUrl")
            val request = DownloadManager.Request(Uri.parse(imageUrl))
            request.setMimeType("image/png")
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                "qr_code_" + System.currentTimeMillis() + ".png"
            )
            request.addRequestHeader("User-Agent", userAgent)
            request.addRequestHeader("Referer", pageUrl)
            // getCookie returns null when no cookies exist for the URL; the blank check also
            // avoids sending an empty Cookie header.
            val cookie = CookieManager.getInstance().getCookie(imageUrl)
            if (cookie != null && !cookie.isBlank()) {
                request.addRequestHeader("Cookie", cookie)
            }
            val downloadManager =
                downloadHandler.activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            downloadManager.enqueue(request)
        } catch (e: Exception) {
            ValueKind.logError(sessionId, "DownloadHandler", "ERROR", "downloadImageWithContext failed: ${e.message}", e)
        }
    }

    @JavascriptInterface
    fun onPostMessage(json: String) {
        try {
            Log.d("JsBridge", ValueKind.formatMessage(tag, "JsBridge", "POST_MESSAGE", "json=$json"))
            val obj = JSONObject(json)
            val type = obj.optString("type")
            if (type == "openBrowserPayment") {
                val message = obj.optJSONObject("message")
                if (message != null) {
                    val url = message.optString("url")
                    if (!url.isBlank()) {
                        ValueKind.logInfo(tag, "JsBridge", "OPEN_BROWSER_PAYMENT", "url=$url")
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                            // The browser starts in its own task instead of on top of this
                            // activity's back stack.
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        activity.startActivity(intent)
                    }
                }
            }
        } catch (e: Exception) {
            ValueKind.logError(tag, "JsBridge", "ERROR", "onPostMessage failed: ${e.message}", e)
        }
    }
}
