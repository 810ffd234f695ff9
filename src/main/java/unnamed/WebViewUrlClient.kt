package unnamed

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.core.net.toUri
import androidx.core.view.isVisible

import com.talvovex.app.views.WebViewActivity

import java.util.Objects

/**
 * Keeps only the activity and reads navigationHandler, sessionId, returnedFromPayment and mWebView
 * from it at call time rather than copying them.
 */
class WebViewUrlClient(private val activity: WebViewActivity) : WebViewClient() {

    /**
     * Narrows an intent parsed from a page-supplied intent: or android-app: URI before it is
     * started. The browsable category limits receivers to activities that accept links from a
     * browser. Clearing component and selector removes any exact target the URI named. The mask
     * strips the four URI-permission grant flags so the launch cannot pass on this app's URI
     * access. The same object is modified and returned.
     */
    private fun asBrowsableIntent(intent: Intent): Intent {
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null
        // flags and inv(mask) keeps every other bit; for example, a parsed value of NEW_TASK or
        // GRANT_READ_URI_PERMISSION comes out as NEW_TASK alone.
        intent.flags = intent.flags and (
            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
            ).inv()
        return intent
    }

    override fun onPageStarted(
        view: WebView?,
        url: String?,
        favicon: Bitmap?
    ) {
        // Only logs; loading then continues through the default WebViewClient behaviour via super.
        Log.i(
            "WebViewActivity",
            "[WEB][${activity.sessionId}][WebViewActivity][PAGE_STARTED] url=$url"
        )
        super.onPageStarted(view, url, favicon)
    }

    /**
     * WebView calls this on a worker thread rather than the UI thread, which is why the intent
     * handling below is posted to the view.
     */
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest
    ): WebResourceResponse? {

        val url = request.url.toString()

        if (url.startsWith("intent://")) {

            Log.i(
                "WebViewActivity",
                "[WEB][${activity.sessionId}][WebViewActivity][INTERCEPT_INTENT] $url"
            )

            // отмена загрузки
            view.post {
                // view.post runs IntentLauncher.open on the UI thread after this method has
                // returned, so no other app is started from the loading thread.
                IntentLauncher.open(
                    url = url,
                    view = view,
                    context = activity
                )
            }

            return WebResourceResponse(
                "text/plain",
                "utf-8",
                null
            )
        }

        return super.shouldInterceptRequest(view, request)
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest
    ): Boolean {
        val router = activity.navigationHandler
        // The payment-return flag is pushed into the router here and read back after the when, so
        // a reset made by the first branch reaches the activity.
        router.returnedFromPayment = activity.returnedFromPayment

        val url = request.url.toString()

        Log.d("UrlRouter", ValueKind.formatMessage(router.tag, "UrlRouter", "URL", "url=$url method=${request.method}"))
        Objects.toString(request.requestHeaders)

        // The labelled run block lets nested branches leave early with return@routing false and
        // still reach the write-back and result log that follow it.
        val result = run routing@{
            when {

                // One-shot skip: after a payment return, the next URL, whatever its scheme, is
                // left to the WebView and the flag is cleared, so only that single navigation
                // bypasses routing.
                router.returnedFromPayment -> {
                    router.returnedFromPayment = false
                    ValueKind.logWarning(router.tag, "UrlRouter", "PAYMENT_RETURN", "ignore once" + " and return false url=$url")
                    false
                }

                // contains matches the host anywhere in the URL, including inside a query
                // parameter of another page. The URL goes to whichever app handles ACTION_VIEW,
                // and with a null view nothing is started, though true is still returned.
                url.contains("payment.depositcheckout.com") -> {
                    ValueKind.logInfo(router.tag, "UrlRouter", "OPEN_EXTERNAL", "depositcheckout url=$url")
                    val intent = Intent(Intent.ACTION_VIEW, url.toUri())
                    view?.context?.startActivity(intent)
                    true
                }

                url.contains("my.click.uz") -> {
                    ValueKind.logInfo(router.tag, "UrlRouter", "OPEN_EXTERNAL", "my.click.uz url=$url")
                    val intent = Intent(Intent.ACTION_VIEW, url.toUri())
                    view?.context?.startActivity(intent)
                    true
                }

                // The suffix tests are case-sensitive and see the whole URL, so file.PDF or
                // file.pdf?id=3 fall through to the http case and load in the WebView.
                url.endsWith(".pdf") || url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".zip") -> {
                    ValueKind.logInfo(router.tag, "UrlRouter", "DOWNLOAD_FILE", "url=$url")
                    val downloadHandler = router.downloadHandler
                    val downloadTag = downloadHandler.sessionId
                    // The download uses the download handler's own activity context and session id
                    // rather than the router's.
                    val downloadContext: Context = downloadHandler.activity
                    try {
                        Log.i("DownloadHandler", "[WEB][$downloadTag][DownloadHandler][DOWNLOAD_FILE] enqueue url=$url")
                        val downloadRequest = DownloadManager.Request(url.toUri())
                        downloadRequest.setAllowedNetworkTypes(
                            DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE
                        )
                        downloadRequest.setTitle(URLUtil.guessFileName(url, null, null))
                        downloadRequest.setDescription("Downloading file...")
                        downloadRequest.allowScanningByMediaScanner()
                        downloadRequest.setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                        )
                        downloadRequest.setDestinationInExternalPublicDir(
                            Environment.DIRECTORY_DOWNLOADS,
                            URLUtil.guessFileName(url, null, null)
                        )
                        // enqueue only hands the request to the system DownloadManager; the
                        // transfer continues after this method returns and completion is shown as
                        // a notification.
                        val downloadManager = downloadContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                        downloadManager.enqueue(downloadRequest)
                        Toast.makeText(downloadContext, "Downloading file...", Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        ValueKind.logError(downloadTag, "DownloadHandler", "ERROR", "downloadFile failed: ${e.message}", e)
                        Toast.makeText(downloadContext, "Error downloading file", Toast.LENGTH_SHORT).show()
                    }
                    // true is returned even when enqueueing failed, so the WebView never navigates
                    // to the file URL itself.
                    true
                }

                url.startsWith("tg://") -> {
                    val uri = url.toUri()
                    val domain = uri.getQueryParameter("domain")
                    val start = uri.getQueryParameter("start")

                    val tgWeb = when {
                        domain != null && start != null -> "https://t.me/$domain?start=$start"
                        domain != null -> "https://t.me/$domain"
                        else -> "https://t.me/"
                    }

                    ValueKind.logInfo(router.tag, "UrlRouter", "TG", "tg url=$url -> browser $tgWeb")
                    router.openInBrowser(tgWeb)
                    true
                }

                // Matches the javascript: text anywhere in the URL. The print handler receives the
                // WebView; with a null view the request is swallowed and still reported as
                // handled.
                url.contains("javascript:window.print()") -> {
                    ValueKind.logInfo(router.tag, "UrlRouter", "PRINT", "window.print()")
                    view?.let {
                        router.printHandler.invoke(it)
                    }
                    true
                }

                // These hosts are opened through the router's browser hand-off instead of inside
                // the WebView.
                url.startsWith("https://app.mbank.kg/") || url.startsWith("https://bakai24.app/") || url.startsWith("https://bank.kicb.net/") -> {
                    ValueKind.logInfo(router.tag, "UrlRouter", "OPEN_EXTERNAL", "bank url=$url")
                    router.openInBrowser(url)
                    true
                }

                // ACTION_SENDTO with a mailto: URI limits the receivers to email apps. A missing
                // app only shows a toast, and nothing is attempted when view is null.
                url.startsWith("mailto:") -> {
                    ValueKind.logInfo(router.tag, "UrlRouter", "MAILTO", url)
                    val intent = Intent(Intent.ACTION_SENDTO)
                    intent.data = url.toUri()
                    view?.let {
                        try {
                            it.context?.startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            ValueKind.logWarning(router.tag, "UrlRouter", "MAILTO_FAIL", "no email app", e)
                            Toast.makeText(it.context, "No email app found", Toast.LENGTH_SHORT).show()
                        }
                    }
                    true
                }

                // ACTION_DIAL only pre-fills the dialer and places no call, so no call permission
                // is needed; a missing dialer is just logged.
                url.startsWith("tel:") -> {
                    ValueKind.logInfo(router.tag, "UrlRouter", "TEL", url)
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = url.toUri()
                    try {
                        view?.context?.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        ValueKind.logWarning(router.tag, "UrlRouter", "TEL_FAIL", "no dialer app", e)
                    }
                    true
                }

                // flags is assigned rather than added, so NEW_TASK is the only flag; it lets the
                // start work from router.context even if that is not an Activity.
                url.startsWith("btravel://") || url.startsWith("opay://") -> {
                    ValueKind.logInfo(router.tag, "UrlRouter", "CUSTOM_SCHEME", url)
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, url.toUri())
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        router.context.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        ValueKind.logError(router.tag, "UrlRouter", "CUSTOM_SCHEME_FAIL", "no handler for $url", e)
                    }
                    true
                }

                // resolveActivity checks for a receiver before starting. Without one, a store page
                // for one fixed package is opened. Any failure there, such as having no store app,
                // lands in the catch and is only logged.
                url.startsWith("pay://") -> {
                    ValueKind.logInfo(router.tag, "UrlRouter", "PAY_SCHEME", url)
                    try {
                        val payIntent = Intent(Intent.ACTION_VIEW, url.toUri())
                        payIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        val canHandle = payIntent.resolveActivity(router.context.packageManager) != null
                        Log.i("UrlRouter", "[WEB][${router.tag}][UrlRouter][PAY_SCHEME_CAN_HANDLE] canHandle=$canHandle")

                        if (canHandle) {
                            router.context.startActivity(payIntent)
                        } else {
                            val marketIntent = Intent(
                                Intent.ACTION_VIEW,
                                "market://details?id=com.transsnet.palmpay".toUri()
                            )
                            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            router.context.startActivity(marketIntent)
                        }
                    } catch (e: Exception) {
                        ValueKind.logError(router.tag, "UrlRouter", "PAY_SCHEME_FAIL", "error: ${e.message}", e)
                    }
                    true
                }

                url.startsWith("upi://") || url.startsWith("intent://upi") -> {
                    ValueKind.logInfo(router.tag, "UrlRouter", "UPI", url)
                    try {
                        val upiIntent = if (url.startsWith("intent://")) {
                            asBrowsableIntent(Intent.parseUri(url, Intent.URI_INTENT_SCHEME))
                        } else {
                            Intent(Intent.ACTION_VIEW, url.toUri())
                        }
                        upiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        view?.context?.startActivity(upiIntent)
                    } catch (e: Exception) {
                        ValueKind.logError(router.tag, "UrlRouter", "UPI_FAIL", "upi deep link error", e)
                    }
                    true
                }

                // Simple app schemes are passed unchanged to router.openInApp.
                url.startsWith("alfabank://") -> { router.openInApp(url); true }
                url.startsWith("tg://") -> { router.openInApp(url); true }
                url.startsWith("whatsapp://") -> { router.openInApp(url); true }
                url.startsWith("instagram://") -> { router.openInApp(url); true }
                url.startsWith("viber://") -> { router.openInApp(url); true }

                // Every scheme in this group is launched only when one fixed package is installed,
                // whichever scheme matched.
                url.startsWith("sberpay://") || url.startsWith("sbolpay://") || url.startsWith("btripsexpenses://") ||
                        url.startsWith("sbolonline://") || url.startsWith("bank100000000111://") || url.startsWith("bank100000000004://") -> {
                    Log.i("UrlRouter", "[WEB][${router.tag}][UrlRouter][COMPLEX_DEEPLINK] $url")
                    try {
                        val deep = Intent(Intent.ACTION_VIEW, url.toUri())
                        val sber = "ru.sberbankmobile"
                        // Without the app installed, send the user to its store page instead
                        val installed = try {
                            // getPackageInfo throws when the package is absent, and that exception
                            // is what sets installed to false.
                            router.context.packageManager.getPackageInfo(sber, 0)
                            true
                        } catch (e: Exception) {
                            router.openInBrowser("https://www.rustore.ru/catalog/app/$sber")
                            false
                        }
                        // The deep-link intent has no NEW_TASK flag and names no package, so any
                        // app registered for the scheme may receive it.
                        if (installed) router.context.startActivity(deep)
                    } catch (e: Exception) {
                        ValueKind.logError(router.tag, "UrlRouter", "COMPLEX_DEEPLINK_FAIL", "error: ${e.message}", e)
                    }
                    true
                }

                url.startsWith("intent://") -> {
                    ValueKind.logInfo(router.tag, "UrlRouter", "INTENT_LINK", url)
                    try {
                        // The URI is parsed and narrowed first so that its scheme and
                        // browser_fallback_url extra can be read from the intent.
                        val intent = asBrowsableIntent(Intent.parseUri(url, Intent.URI_INTENT_SCHEME))
                        val scheme = intent.scheme

                        if (scheme != null && url.contains("#Intent")) {
                            val newUrl = url.replace(Regex("^intent://"), "$scheme://").substringBefore("#Intent")
                            ValueKind.logInfo(router.tag, "UrlRouter", "INTENT_TRANSFORM", "newUrl=$newUrl")
                            try {
                                router.context.startActivity(Intent(Intent.ACTION_VIEW, newUrl.toUri()))
                            } catch (e: ActivityNotFoundException) {
                                // No app for the scheme: the browser fallback, if the link has one.
                                router.openInBrowser(intent.getStringExtra("browser_fallback_url") ?: throw e)
                            }
                        } else if (intent.resolveActivity(router.context.packageManager) != null) {
                            // Without a scheme or #Intent marker, the parsed and narrowed intent
                            // is started only once resolveActivity finds a receiver.
                            router.context.startActivity(intent)
                        } else {
                            val fallback = intent.getStringExtra("browser_fallback_url") ?: return@routing false
                            ValueKind.logWarning(router.tag, "UrlRouter", "INTENT_FALLBACK", fallback)
                            router.openInBrowser(fallback)
                        }
                    } catch (e: Exception) {
                        // This also catches a URISyntaxException from parseUri and the
                        // ActivityNotFoundException rethrown when the rewritten link has no
                        // fallback; all of these end as a log entry and a true result.
                        ValueKind.logError(router.tag, "UrlRouter", "INTENT_FAIL", "error: ${e.message}", e)
                    }
                    true
                }

                url.startsWith("android-app://") -> {
                    Log.i("UrlRouter", "[WEB][${router.tag}][UrlRouter][ANDROID_APP] $url")
                    try {
                        val pkg = url.toUri().host ?: return@routing false
                        // Any exception from getPackageInfo counts as not installed.
                        val installed = try { router.context.packageManager.getPackageInfo(pkg, 0); true } catch (_: Exception) { false }
                        // When the package is absent, the user is sent to a store listing for it,
                        // and one fixed package is sent to a different store.
                        if (installed) router.context.startActivity(asBrowsableIntent(Intent.parseUri(url, Intent.URI_ANDROID_APP_SCHEME)))
                        else router.openInBrowser(
                            if (pkg == "ru.sberbankmobile") "https://www.rustore.ru/catalog/app/$pkg"
                            else "https://play.google.com/store/apps/details?id=$pkg"
                        )
                    } catch (e: Exception) {
                        ValueKind.logError(router.tag, "UrlRouter", "ANDROID_APP_FAIL", "error: ${e.message}", e)
                    }
                    true
                }

                url.startsWith("sberbankonline://") -> {
                    // The target package and a boolean flag are passed on; what the flag changes
                    // is decided inside the router.
                    router.openInPackage(url, "ru.sberbankmobile", true)
                    true
                }

                // appSchemes is a prefix list supplied by the router; any match is sent to one
                // fixed package.
                router.appSchemes.any { url.startsWith(it) } -> {
                    router.openInPackage(url, "com.idamob.tinkoff.android", true)
                    true
                }

                // These use contains rather than startsWith, so an https page whose query holds
                // such a scheme, for example ?return=<scheme>://x, is routed here instead of
                // loading.
                url.contains("paytmmp://") -> { router.openInPackage(url, "net.one97.paytm", false); true }
                url.contains("phonepe://") -> { router.openInPackage(url, "com.phonepe.app", false); true }
                url.contains("machapp://") -> { router.openInPackage(url, "cl.bci.sismo.mach", false); true }

                url.startsWith("market://") -> {
                    Log.i("UrlRouter", "[WEB][${router.tag}][UrlRouter][MARKET] $url")
                    try {
                        // NEW_TASK replaces any other flags; if no store app is present, the
                        // failure is only logged.
                        val intent = Intent(Intent.ACTION_VIEW, url.toUri()).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }
                        view?.context?.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        ValueKind.logError(router.tag, "UrlRouter", "MARKET_FAIL", "no market app", e)
                    }
                    true
                }

                // If the app is missing, startActivity throws and the catch opens the store
                // listing in its place.
                url.startsWith("bybitapp://") -> {
                    Log.i("UrlRouter", "[WEB][${router.tag}][UrlRouter][BYBIT] $url")
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, url.toUri())
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        view?.context?.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        ValueKind.logWarning(router.tag, "UrlRouter", "BYBIT_FALLBACK", "open play store", e)
                        val market = Intent(Intent.ACTION_VIEW, "https://play.google.com/store/apps/details?id=com.bybit.app".toUri()).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                        view?.context?.startActivity(market)
                    }
                    true
                }

                // Applies to any URL, https included, whose text holds this parameter value, so
                // such pages never load in the WebView.
                url.contains("by_dp=bybitapp") -> {
                    Log.i("UrlRouter", "[WEB][${router.tag}][UrlRouter][BYBIT_PARAM] $url")
                    try {
                        val uri = url.toUri()
                        val deep = Uri.decode(uri.getQueryParameter("by_dp"))
                        // Any other decoded value is ignored, but the branch still returns true.
                        if (deep != null && deep.startsWith("bybitapp://")) {
                            val intent = Intent(Intent.ACTION_VIEW, deep.toUri()).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                            view?.context?.startActivity(intent)
                        }
                    } catch (e: ActivityNotFoundException) {
                        val store = Intent(Intent.ACTION_VIEW, "https://play.google.com/store/apps/details?id=com.bybit.app".toUri()).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                        view?.context?.startActivity(store)
                    } catch (e: Exception) {
                        ValueKind.logError(router.tag, "UrlRouter", "BYBIT_PARAM_FAIL", "failed to handle bybit param", e)
                    }
                    true
                }

                // Apart from the payment-return skip and the early returns inside the link cases,
                // this is the only branch that returns false.
                url.startsWith("http://") || url.startsWith("https://") -> {
                    Log.i("UrlRouter", "[WEB][${router.tag}][UrlRouter][DECISION] return=false (let WebView load)")
                    false
                }

                url.startsWith("http") || url.startsWith("https") -> {
                    ValueKind.logInfo(router.tag, "UrlRouter", "UNIVERSAL_HANDLER", url)
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, url.toUri()).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                        val pm = view?.context?.packageManager
                        val list = pm?.queryIntentActivities(intent, 0)
                        if (!list.isNullOrEmpty()) view?.context?.startActivity(intent)
                        else ValueKind.logWarning(router.tag, "UrlRouter", "NO_HANDLER", "no app can handle: $url")
                    } catch (e: Exception) {
                        ValueKind.logError(router.tag, "UrlRouter", "ERROR", "universal handler failed: ${e.message}", e)
                    }
                    true
                }

                else -> {
                    // Any remaining scheme is offered to other apps. Returning true keeps the
                    // WebView from trying to load a scheme it cannot fetch.
                    Log.i("UrlRouter", "[WEB][${router.tag}][UrlRouter][CUSTOM_SCHEME] $url")
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, url.toUri())
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        router.context.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        ValueKind.logError(router.tag, "UrlRouter", "CUSTOM_SCHEME_FAIL", "no handler for $url", e)
                    }
                    true
                }
            }
        }

        // Writes back the router's flag, which the first branch may have cleared.
        activity.returnedFromPayment = activity.navigationHandler.returnedFromPayment
        Log.i("WebViewActivity", "[WEB][${activity.sessionId}][WebViewActivity][OVERRIDE_RESULT] result=$result")

        return result
    }

    /**
     * Runs after every page load, so all five scripts are evaluated again for each finished page;
     * guards inside the JavaScript decide whether a repeat run changes anything.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        Log.i(
            "WebViewActivity",
            "[WEB][${activity.sessionId}][WebViewActivity][PAGE_FINISHED] url=$url"
        )

        Log.i("JsInjectors", "[WEB][${activity.sessionId}][JsInjectors][INJECT] injectPostMessageBridge()")
        // Wraps window.postMessage so each message is also sent as JSON to Android.onPostMessage
        // when that interface exists, then forwarded to the original. The
        // __androidPostMessageInstalled flag stops a second injection into the same document from
        // wrapping it twice.
        activity.mWebView.evaluateJavascript(
            "(function () {\n  if (window.__androidPostMessageInstalled) return;\n  window.__androidPostMessageInstalled = true;\n\n  const originalPostMessage = window.postMessage;\n\n  window.postMessage = function (data, targetOrigin) {\n    try {\n      if (window.Android && Android.onPostMessage) {\n        Android.onPostMessage(JSON.stringify(data));\n      }\n    } catch (e) {\n      console.error('Android postMessage error', e);\n    }\n\n    if (originalPostMessage) {\n      return originalPostMessage.call(window, data, targetOrigin);\n    }\n  };\n})();",
            null
        )

        Log.i("JsInjectors", "[WEB][${activity.sessionId}][JsInjectors][INJECT] injectUpiQrDownloadHook()")
        // Binds a click handler to a button with class upi-qr-download when an img.upi-qr-image is
        // also present. The MutationObserver reruns install on every DOM change, so a button added
        // later still gets bound, and __androidBound prevents double binding. A click sends the
        // image src, preferring downloadImageWithContext with page URL and user agent, otherwise
        // downloadImage.
        activity.mWebView.evaluateJavascript(
            "(function () {\n  function install() {\n    const btn = document.querySelector(\"button.upi-qr-download\");\n    const img = document.querySelector(\"img.upi-qr-image[data-qa='qr']\");\n\n    if (!btn || !img) return;\n    if (btn.__androidBound) return;\n    btn.__androidBound = true;\n\n    btn.addEventListener(\"click\", function (e) {\n      e.preventDefault();\n      e.stopPropagation();\n\n      const src = img.src;\n      if (!src) {\n        console.log(\"QR src empty\");\n        return;\n      }\n\n      if (window.Android && Android.downloadImageWithContext) {\n        Android.downloadImageWithContext(src, location.href, navigator.userAgent);\n      } else if (window.Android && Android.downloadImage) {\n        Android.downloadImage(src);\n      } else {\n        console.log(\"Android interface missing\");\n      }\n    }, true);\n\n    console.log(\"UPI QR download hook installed\");\n  }\n\n  install();\n  const mo = new MutationObserver(install);\n  mo.observe(document.documentElement, { childList: true, subtree: true });\n})();",
            null
        )

        Log.i("JsInjectors", "[WEB][${activity.sessionId}][JsInjectors][INJECT] injectGenericQrDownloadHook()")
        // A capture-phase document listener treats any button or link whose text contains download
        // or save, or whose id contains download, as a download. It then takes the first
        // data:image img, else the first blob: img, else the first canvas anywhere in the
        // document. A data: source goes straight to Android.downloadImage. A blob: source is
        // fetched and read into a data URL first. A canvas is exported as PNG.
        activity.mWebView.evaluateJavascript(
            "(function () {\n    if (window.__qrDownloadHookInstalled) return;\n    window.__qrDownloadHookInstalled = true;\n\n    document.addEventListener(\"click\", function (e) {\n        const btn = e.target.closest(\"button, a\");\n        if (!btn) return;\n\n        const text = (btn.innerText || \"\").toLowerCase();\n        const isDownload =\n            text.includes(\"download\") ||\n            text.includes(\"save\") ||\n            btn.id?.toLowerCase().includes(\"download\");\n\n        if (!isDownload) return;\n\n        // \u043f\u044b\u0442\u0430\u0435\u043c\u0441\u044f \u043d\u0430\u0439\u0442\u0438 QR\n        const img =\n            document.querySelector(\"img[src^='data:image']\") ||\n            document.querySelector(\"img[src^='blob:']\") ||\n            document.querySelector(\"canvas\");\n\n        if (!img) {\n            console.log(\"QR not found\");\n            return;\n        }\n\n        // IMG \u0441 base64\n        if (img.tagName === \"IMG\" && img.src.startsWith(\"data:image\")) {\n            Android.downloadImage(img.src);\n            e.preventDefault();\n            return;\n        }\n\n        // IMG \u0441 blob\n        if (img.tagName === \"IMG\" && img.src.startsWith(\"blob:\")) {\n            fetch(img.src)\n                .then(r => r.blob())\n                .then(blob => {\n                    const reader = new FileReader();\n                    reader.onloadend = () => {\n                        Android.downloadImage(reader.result);\n                    };\n                    reader.readAsDataURL(blob);\n                });\n            e.preventDefault();\n            return;\n        }\n\n        // canvas\n        if (img.tagName === \"CANVAS\") {\n            const dataUrl = img.toDataURL(\"image/png\");\n            Android.downloadImage(dataUrl);\n            e.preventDefault();\n        }\n    }, true);\n})();",
            null
        )

        // Fails fast when the evaluator has not been set up yet
        activity.mWebView
        Log.i("JsInjectors", "[WEB][${activity.sessionId}][JsInjectors][INJECT] overrideWindowPrint()")
        // Each evaluation stores the current window.print in originalPrint and replaces it with a
        // call to AndroidPrint.onPrintTriggered when that interface exists; otherwise it only logs
        // to the console.
        activity.mWebView.evaluateJavascript(
            "(function() {\n    window.originalPrint = window.print;\n    window.print = function() {\n        if (window.AndroidPrint && AndroidPrint.onPrintTriggered) {\n            AndroidPrint.onPrintTriggered();\n        } else {\n            console.log(\"PRINT_TRIGGERED\");\n        }\n    };\n})();",
            null
        )

        Log.i("JsInjectors", "[WEB][${activity.sessionId}][JsInjectors][INJECT] overrideDownloadQRCode()")
        // Defines a global downloadQRCode that takes the first img inside the element whose id is
        // qrId and passes its src to Android.downloadImage, logging instead when the image or
        // interface is missing.
        activity.mWebView.evaluateJavascript(
            "(function() {\n    window.downloadQRCode = function(qrId, fileName) {\n        try {\n            const img = document.getElementById(qrId)?.querySelector(\"img\");\n            if (!img || !img.src) {\n                console.log(\"QR IMG NOT FOUND\");\n                return;\n            }\n            if (window.Android && Android.downloadImage) {\n                Android.downloadImage(img.src);\n            } else {\n                console.log(\"Android interface not found\");\n            }\n        } catch (e) {\n            console.log(\"downloadQRCode override failed\", e);\n        }\n    };\n})();",
            null
        )

        // Only INVISIBLE is switched to visible; a WebView set to GONE stays hidden.
        if (activity.mWebView.visibility == View.INVISIBLE) {
            activity.mWebView.isVisible = true
        }
        // flush writes the cookie store to persistent storage now instead of waiting for
        // CookieManager's own schedule.
        CookieManager.getInstance().flush()
    }
}
