package unnamed

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.webkit.WebView
import android.widget.Toast
import androidx.core.net.toUri

/**
 * The web screen's URL router: the targets WebViewUrlClient sends links to (browser, apps,
 * bank packages with their store fallback), its download handler and its print handler.
 */
class NavigationHandler(
    val context: Context,
    val downloadHandler: DownloadHandler,
    val printHandler: (WebView) -> Unit,
    val tag: String
) {
    /** Set when the screen came back from a payment app; the next URL decision is skipped once. */
    var returnedFromPayment: Boolean = false

    /** Link prefixes of the Tinkoff (T-Bank) app. */
    val appSchemes: Iterable<String> = listOf("tinkoffbank://", "tbank://", "tinkoff://")

    fun openInBrowser(url: String) {
        ValueKind.logInfo(tag, "UrlRouter", "OPEN_BROWSER", url)
        val intent = Intent(Intent.ACTION_VIEW, url.toUri())
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            ValueKind.logError(tag, "UrlRouter", "OPEN_BROWSER_FAIL", "no browser for $url", e)
        }
    }

    fun openInApp(url: String) {
        ValueKind.logInfo(tag, "UrlRouter", "OPEN_APP", url)
        val intent = Intent(Intent.ACTION_VIEW, url.toUri()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            ValueKind.logError(tag, "UrlRouter", "OPEN_APP_FAIL", "no app for $url", e)
            Toast.makeText(context, "App not installed", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Opens the link in the given app when it is installed; otherwise the app's store page in the
     * browser, RuStore when ruStore is set, else Google Play.
     */
    fun openInPackage(url: String, packageName: String, ruStore: Boolean) {
        ValueKind.logInfo(tag, "UrlRouter", "OPEN_PACKAGE", "pkg=$packageName url=$url")
        val installed = try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: Exception) {
            false
        }
        if (installed) {
            try {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, url.toUri()).setPackage(packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                return
            } catch (e: ActivityNotFoundException) {
                ValueKind.logError(tag, "UrlRouter", "OPEN_PACKAGE_FAIL", "no handler in $packageName", e)
            }
        }
        openInBrowser(
            if (ruStore) "https://www.rustore.ru/catalog/app/$packageName"
            else "https://play.google.com/store/apps/details?id=$packageName"
        )
    }
}
