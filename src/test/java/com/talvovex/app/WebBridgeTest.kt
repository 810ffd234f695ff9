/*
 * Robolectric tests of the web screen's page-facing parts. They cover the JsBridge exposed to the
 * page as Android, the WebView's download listener, the file chooser with its photo permission,
 * and the AndroidPrint interface. They also cover the app's OnBackPressedCallback with a back
 * dispatcher. Each WebView test starts WebViewActivity on an https URL and reaches the bridge,
 * listener and chrome client through the WebView's shadow. Data URLs are written to the public
 * Downloads folder, http(s) links go to DownloadManager, and other schemes go to neither.
 */
package com.talvovex.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.util.Base64
import android.window.OnBackAnimationCallback
import androidx.activity.OnBackPressedDispatcher
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import org.robolectric.RuntimeEnvironment
import com.talvovex.app.views.WebViewActivity
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import unnamed.JsBridge
import unnamed.OnBackPressedCallback
import unnamed.PrintInterface

/** The JS bridge and downloads, file chooser and print, the back dispatcher. */
@RunWith(RobolectricTestRunner::class)
class WebBridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dm get() = shadowOf(app.getSystemService(DownloadManager::class.java)!!)
    private val downloads get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    private fun start() = Robolectric.buildActivity(
        WebViewActivity::class.java, Intent(app, WebViewActivity::class.java).putExtra("url", "https://site.example/")
    ).setup().get()

    /**
     * The most recently enqueued request, looked up by its position from the shadow's request
     * count.
     */
    private fun lastRequest() = shadowOf(dm.getRequest(dm.requestCount - 1L))

    @Test
    fun jsBridgeSavesEnqueuesAndOpensPayments() {
        val a = start()
        val bridge = shadowOf(a.mWebView).getJavascriptInterface("Android") as JsBridge
        downloads.mkdirs()
        // With qr_code.png already present, the first save takes the suffix _1 instead of
        // overwriting.
        File(downloads, "qr_code.png").writeText("taken")
        val png = byteArrayOf(1, 2, 3, 4)
        bridge.downloadImage("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP))
        assertArrayEquals(png, File(downloads, "qr_code_1.png").readBytes())
        assertEquals("Saved to Downloads: qr_code_1.png", ShadowToast.getTextOfLatestToast())
        // A payload that is not Base64 is logged, not thrown.
        bridge.downloadImage("data:image/png;base64,A")
        bridge.downloadImage("https://img.example/qr.png")
        assertEquals(1, dm.requestCount)
        assertEquals("https://img.example/qr.png", lastRequest().uri.toString())
        bridge.downloadImage("blob:https://site.example/1")
        bridge.downloadImage("ftp://img.example/qr.png")
        // Still one request: the blob and ftp links are neither saved nor enqueued.
        assertEquals(1, dm.requestCount)
        bridge.downloadImageWithContext("https://img.example/q2.png", "https://site.example/pay", "UA/1")
        // The context variant sends the page URL as Referer and the given user agent as
        // User-Agent.
        val headers = lastRequest().requestHeaders.associate { it.first to it.second }
        assertEquals("UA/1", headers["User-Agent"])
        assertEquals("https://site.example/pay", headers["Referer"])
        // The page's download listener: data URLs are saved, others enqueued under their file name.
        val listener = shadowOf(a.mWebView).downloadListener
        // With qr_code.png and qr_code_1.png taken, this data URL is saved as qr_code_2.png.
        listener.onDownloadStart("data:image/png;base64,AQID", "UA", null, "image/png", 3)
        assertArrayEquals(byteArrayOf(1, 2, 3), File(downloads, "qr_code_2.png").readBytes())
        // The file name is taken from the Content-Disposition header and becomes the request's
        // title.
        listener.onDownloadStart("https://files.example/get?id=1", "UA", "attachment; filename=\"doc.pdf\"", "application/pdf", 10)
        assertEquals("doc.pdf", lastRequest().title.toString())
        // postMessage: only openBrowserPayment with a url opens the browser.
        bridge.onPostMessage("""{"type":"other","message":{"url":"https://x.example/"}}""")
        bridge.onPostMessage("not json")
        assertEquals(null, shadowOf(a).nextStartedActivity)
        bridge.onPostMessage("""{"type":"openBrowserPayment","message":{"url":"https://pay.example/1"}}""")
        assertEquals("https://pay.example/1", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun fileChooserAsksPermissionThenReturnsPickedFiles() {
        val a = start()
        val chrome = shadowOf(a.mWebView).webChromeClient
        var picked: Array<Uri>? = null
        // Returning true means the screen took the callback; lacking READ_MEDIA_IMAGES, it first
        // asks with request code 2001.
        assertTrue(chrome.onShowFileChooser(a.mWebView, { picked = it }, null))
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(2001, asked.requestCode)
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, asked.requestedPermissions.single())
        // Refused: the message, no picker.
        a.onRequestPermissionsResult(2001, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Разрешение на доступ к фото отклонено", ShadowToast.getTextOfLatestToast())
        // Granted: the picker; its clip data reaches the page.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        chrome.onShowFileChooser(a.mWebView, { picked = it }, null)
        // With the permission held, the chooser starts for result under request code 1001.
        val chooser = shadowOf(a).nextStartedActivityForResult
        assertEquals(1001, chooser.requestCode)
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        val one = Uri.parse("content://media/1")
        val two = Uri.parse("content://media/2")
        val clip = ClipData.newRawUri("", one).apply { addItem(ClipData.Item(two)) }
        // Each clip item reaches the page callback, in order.
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertArrayEquals(arrayOf(one, two), picked)
    }

    @Test
    fun printGoesToThePrintManager() {
        val a = start()
        val print = shadowOf(a.mWebView).getJavascriptInterface("AndroidPrint") as PrintInterface
        // The main looper is idled after the call, before the PrintManager log is checked.
        print.onPrintTriggered()
        shadowOf(Looper.getMainLooper()).idle()
        // No print service here: PrintManager.print() answers with this warning.
        assertTrue(ShadowLog.getLogsForTag("PrintManager").any { it.msg.contains("print not available") })
    }

    @Test
    fun backDispatcherFollowsLifecycleAndEnabledState() {
        var fallback = 0
        var handled = 0
        // Presses that no active, enabled callback takes go to this lambda.
        val d = OnBackPressedDispatcher { fallback++ }
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this)
            override val lifecycle: Lifecycle get() = registry
        }
        val cb = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { handled++ }
        }
        // Pairs below are fallback with handled. At CREATED the added callback is not yet active,
        // giving 1 to 0. RESUMED gives 1 to 1 and disabled 2 to 1. Re-enabled but back at CREATED
        // gives 3 to 1.
        owner.registry.currentState = Lifecycle.State.CREATED
        d.addCallback(owner, cb)
        d.onBackPressed()
        assertEquals(1 to 0, fallback to handled)
        owner.registry.currentState = Lifecycle.State.RESUMED
        d.onBackPressed()
        assertEquals(1 to 1, fallback to handled)
        cb.isEnabled = false
        assertFalse(d.hasEnabledCallbacks)
        d.onBackPressed()
        assertEquals(2 to 1, fallback to handled)
        cb.isEnabled = true
        assertTrue(d.hasEnabledCallbacks)
        owner.registry.currentState = Lifecycle.State.CREATED
        d.onBackPressed()
        assertEquals(3 to 1, fallback to handled)
        // Destroying the owner leaves the callback with no cancellables, and adding it to a
        // destroyed owner registers none.
        owner.registry.currentState = Lifecycle.State.DESTROYED
        assertTrue(cb.cancellables.isEmpty())
        d.addCallback(owner, cb)
        assertTrue(cb.cancellables.isEmpty())

        // In an activity (API 35): the platform callback is registered while a callback is enabled.
        val a = start()
        val ad = a.onBackPressedDispatcher
        // Registered because the screen's callback is enabled; with the WebView able to go back,
        // invoking it calls goBack once.
        assertTrue(ad.backInvokedCallbackRegistered)
        shadowOf(a.mWebView).setCanGoBack(true)
        (ad.onBackInvokedCallback as OnBackAnimationCallback).onBackInvoked()
        assertEquals(1, shadowOf(a.mWebView).goBackInvocations)
        // Disabling the single callback unregisters the platform callback.
        ad.onBackPressedCallbacks.single().isEnabled = false
        assertFalse(ad.backInvokedCallbackRegistered)
    }
}
