/*
 * Handles downloads that the WebView itself starts, for example when a link returns content it
 * cannot display. data: URLs carry their bytes inline, so they go to the activity's
 * DownloadHandler. Any other URL becomes a DownloadManager request with the WebView's user agent
 * and is saved in the public Downloads folder. Errors are logged under the activity's session id.
 */
package unnamed

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.webkit.DownloadListener
import android.webkit.URLUtil
import com.talvovex.app.views.WebViewActivity

class WebViewDownloadListener(private val activity: WebViewActivity) : DownloadListener {
    override fun onDownloadStart(
        url: String?, userAgent: String?, contentDisposition: String?, mimeType: String?, contentLength: Long
    ) {
        val sid = activity.sessionId
        try {
            Log.i("WebViewActivity", "[WEB][$sid][WebViewActivity][DOWNLOAD_LISTENER] url=$url mime=$mimeType")

            if (url!!.startsWith("data:")) {
                // Диспатчим Base64 в DownloadHandler
                activity.downloadHandler.handleDataUrl(url)
                return
            }

            // guessFileName is called twice with the same arguments, so the notification title and
            // the saved file name match; a URL ending in report.pdf with no Content-Disposition
            // gives report.pdf.
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setMimeType(mimeType)
                addRequestHeader("User-Agent", userAgent)
                setDescription("Downloading file...")
                setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType))
                allowScanningByMediaScanner()
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS, 
                    URLUtil.guessFileName(url, contentDisposition, mimeType)
                )
            }
            val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            downloadManager.enqueue(request)
        } catch (e: Exception) {
            // Errors such as a URI that DownloadManager rejects are logged here instead of being
            // thrown back into the WebView.
            ValueKind.logError(sid, "WebViewActivity", "ERROR", "DownloadListener failed: ${e.message}", e)
        }
    }
}
