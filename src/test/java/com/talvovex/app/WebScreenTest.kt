/*
 * Robolectric tests that drive WebViewActivity through its lifecycle and feed URLs straight to the
 * WebViewUrlClient that the activity sets on its WebView. Each test builds the activity with
 * start(), which passes the page as the "url" extra. route() then hands a fake main-frame GET
 * request to shouldOverrideUrlLoading and reads the next activity the screen started, so one call
 * checks both the boolean decision and the intent. Shared preferences named "app_shared_prefs"
 * carry the last link across activity instances. The package manager shadow decides which apps
 * count as installed, so installed() must run before the route it affects.
 */
package com.talvovex.app

import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import com.talvovex.app.views.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import unnamed.DownloadReceiver
import unnamed.WebViewUrlClient

/** The web screen and the URL routing of WebViewUrlClient. */
@RunWith(RobolectricTestRunner::class)
class WebScreenTest {
    /**
     * The Robolectric application. Its shadow records registered receivers and started intents,
     * and its package manager is what installed() and the resolve info change.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so the preferences are fetched on every use. Mode 0 is the private mode.
     */
    private val prefs get() = app.getSharedPreferences("app_shared_prefs", 0)

    /**
     * setup() runs create, start, post-create, resume and visible, so the WebView has already
     * loaded the page when the test reads it.
     */
    private fun start(url: String = "https://site.example/home") = Robolectric.buildActivity(
        WebViewActivity::class.java, Intent(app, WebViewActivity::class.java).putExtra("url", url)
    ).setup()

    /**
     * A minimal request: main frame, with a gesture, not a redirect, and a GET with no headers.
     * The client's decision can then depend only on the URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Routes [url]; returns whether the WebView was kept from loading it, and what was started. */
    private fun WebViewActivity.route(url: String): Pair<Boolean, Intent?> {
        // The client is read back from the WebView's shadow rather than built anew, so any state
        // the activity gave it applies to the decision.
        val client = shadowOf(mWebView).webViewClient
        // nextStartedActivity removes the intent it returns from the queue. Each call therefore
        // reports only what this routing started, or null when nothing was started.
        return client.shouldOverrideUrlLoading(mWebView, request(url)) to shadowOf(this).nextStartedActivity
    }

    /**
     * Registers a bare PackageInfo. The package can then be found by lookups, but nothing else
     * about the app exists.
     */
    private fun installed(pkg: String) =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })

    @Test
    fun webScreenLoadsSavesRestoresAndGoesBack() {
        val c = start()
        val a = c.get()
        // The shadow records loaded URLs, JavaScript interfaces, the client and listener, and
        // calls to goBack, resume and pause for the asserts below.
        val web = shadowOf(a.mWebView)
        // The system's download app sends the completion: the receiver must be exported.
        assertEquals(listOf(2), shadowOf(app).registeredReceivers.filter { it.broadcastReceiver is DownloadReceiver }.map { it.flags })
        // On a first start, the intent's url extra is both loaded and stored as "link".
        assertEquals("https://site.example/home", web.lastLoadedUrl)
        assertEquals("https://site.example/home", prefs.getString("link", null))
        assertNotNull(web.getJavascriptInterface("Android"))
        assertNotNull(web.getJavascriptInterface("AndroidPrint"))
        assertTrue(web.webViewClient is WebViewUrlClient)
        assertNotNull(web.downloadListener)
        assertTrue(a.mWebView.settings.javaScriptEnabled)
        // Payment return (back from the payment app): the next URL decision is ignored once.
        c.pause().stop().newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("talvovex://paid"))).restart().resume()
        assertTrue(web.wasOnResumeCalled())
        // tel:123 is routed twice. The first answer is false with nothing started, and the second
        // starts ACTION_DIAL, so the skip covers exactly one decision.
        assertEquals(false to null, a.route("tel:123"))
        assertEquals(Intent.ACTION_DIAL, a.route("tel:123").second!!.action)
        // Back: history first, then the platform's Back.
        web.setCanGoBack(true)
        // With history available, Back calls goBack once and the activity stays.
        a.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        web.setCanGoBack(false)
        // With no history, the platform Back finishes the activity, and finishing pauses the
        // WebView.
        a.onBackPressed()
        assertTrue(a.isFinishing)
        assertTrue(web.wasOnPauseCalled())
        // A finished download is reported; the receiver leaves with the screen.
        a.route("https://files.example/doc.pdf")
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java)!!)
        shadowOf(dm.getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL)
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        // Broadcast delivery runs on the main looper, so the looper is idled before the toast is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("Download complete", ShadowToast.getTextOfLatestToast())
        c.destroy()
        // destroy() unregisters the receiver. A receiver that was still registered would remain in
        // this list.
        assertTrue(shadowOf(app).registeredReceivers.none { it.broadcastReceiver is DownloadReceiver })
        // Recreated with state: the saved link is loaded, not the intent's.
        prefs.edit().putString("link", "https://site.example/last").apply()
        // A non-null Bundle, even an empty one, counts as restored state. It makes the activity
        // prefer the stored link over the extra.
        val again = Robolectric.buildActivity(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java).putExtra("url", "https://site.example/home"))
            .setup(android.os.Bundle()).get()
        assertEquals("https://site.example/last", shadowOf(again.mWebView).lastLoadedUrl)
    }

    @Test
    fun routesToExternalViews() {
        val a = start().get()
        val cases = mapOf(
            "https://payment.depositcheckout.com/p/1" to "https://payment.depositcheckout.com/p/1",
            "tg://resolve?domain=chan&start=go" to "https://t.me/chan?start=go",
            "https://app.mbank.kg/pay" to "https://app.mbank.kg/pay",
            "btravel://open" to "btravel://open",
            "upi://pay?pa=x" to "upi://pay?pa=x",
            "whatsapp://send?text=hi" to "whatsapp://send?text=hi",
            "intent://scan/#Intent;scheme=zxing;package=com.google.zxing;end" to "zxing://scan/",
            "market://details?id=x.y" to "market://details?id=x.y",
            "bybitapp://open" to "bybitapp://open",
            "https://x.example/?by_dp=bybitapp%3A%2F%2Fpay" to "bybitapp://pay",
            "custom://thing" to "custom://thing",
        )
        // Every case must be handled (true) and must start a view intent. The URL is the assert
        // message, so a failure names its case.
        for ((url, data) in cases) {
            val (handled, started) = a.route(url)
            assertTrue(url, handled)
            assertEquals(url, Intent.ACTION_VIEW, started!!.action)
            assertEquals(url, data, started.dataString)
        }
        // mailto: is sent with ACTION_SENDTO instead of ACTION_VIEW.
        assertEquals(Intent.ACTION_SENDTO, a.route("mailto:a@b.c").second!!.action)
        // pay:// without an app goes to the store.
        assertEquals("market://details?id=com.transsnet.palmpay", a.route("pay://x").second!!.dataString)
    }

    @Test
    fun routesToPackagesOrTheirStores() {
        val a = start().get()
        // With this package installed, its scheme opens the app directly, with the package set and
        // the data unchanged.
        installed("ru.sberbankmobile")
        var started = a.route("sberbankonline://pay").second!!
        assertEquals("ru.sberbankmobile", started.`package`)
        assertEquals("sberbankonline://pay", started.dataString)
        // A second scheme served by the same installed package also keeps its data as given.
        assertEquals("sberpay://x", a.route("sberpay://x").second!!.dataString)
        // This scheme's package is not installed, so a store page for it opens instead. Each
        // scheme has its own store address.
        started = a.route("tinkoffbank://pay").second!!
        assertEquals("https://www.rustore.ru/catalog/app/com.idamob.tinkoff.android", started.dataString)
        started = a.route("paytmmp://pay").second!!
        assertEquals("https://play.google.com/store/apps/details?id=net.one97.paytm", started.dataString)
        started = a.route("android-app://com.other.app/path").second!!
        assertEquals("https://play.google.com/store/apps/details?id=com.other.app", started.dataString)
        installed("com.some.app")
        started = a.route("android-app://com.some.app/https/some.example/p").second!!
        assertEquals("com.some.app", started.`package`)
        assertEquals("https://some.example/p", started.dataString)
        // No app for the link: nothing crashes, an intent link's browser fallback opens.
        shadowOf(app).checkActivities(true)
        // Only the fallback page resolves, registered as a browsable new-task view.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://fb.example/")).addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser.example"; name = "Browser" } }
        )
        // tel: now has no handler. The route still reports true and nothing is recorded, so the
        // failed start does not escape the client.
        assertEquals(true to null, a.route("tel:123"))
        // When the intent's app is missing, the percent-decoded S.browser_fallback_url is opened
        // instead.
        started = a.route("intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Ffb.example%2F;end").second!!
        assertEquals("https://fb.example/", started.dataString)
    }

    @Test
    fun routesDownloadsAndPrintAndKeepsWebLinks() {
        val a = start().get()
        val dm = app.getSystemService(DownloadManager::class.java)!!
        // Downloads are kept from the WebView and queued with DownloadManager. They do not start
        // an activity.
        assertEquals(true to null, a.route("https://files.example/doc.pdf"))
        assertEquals(1, shadowOf(dm).requestCount)
        // The print call is handled by the client itself, and no activity is started.
        assertEquals(true to null, a.route("javascript:window.print()"))
        // No print service here: PrintManager.print() answers with this warning.
        assertTrue(ShadowLog.getLogsForTag("PrintManager").any { it.msg.contains("print not available") })
        // An ordinary page link is left to the WebView: false, and nothing is started.
        assertEquals(false to null, a.route("https://site.example/next"))
        // intent:// requests are intercepted: with a fallback and no app, the fallback is loaded.
        val client = shadowOf(a.mWebView).webViewClient
        val response = client.shouldInterceptRequest(
            a.mWebView, request("intent://x/#Intent;scheme=none;S.browser_fallback_url=https%3A%2F%2Ffb.example%2F;end")
        )
        assertNotNull(response)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("https://fb.example/", shadowOf(a.mWebView).lastLoadedUrl)
        // Ordinary subresources return null, so the WebView fetches them itself.
        assertNull(client.shouldInterceptRequest(a.mWebView, request("https://site.example/x.js")))
        // Page finished: the scripts are injected.
        client.onPageFinished(a.mWebView, "https://site.example/next")
        // lastEvaluatedJavascript holds the last script run. downloadQRCode is a name the injected
        // script contains.
        assertTrue(shadowOf(a.mWebView).lastEvaluatedJavascript.contains("downloadQRCode"))
        // None of the routes in this test finished the screen.
        assertFalse(a.isFinishing)
    }
}
