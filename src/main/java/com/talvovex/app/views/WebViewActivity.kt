/*
 * Hosts one WebView and picks its start page from the launch intent's "url" extra or, after
 * recreation, from the link last stored in shared preferences. onCreate builds the download,
 * file-chooser and navigation handlers, loads a page, injects a script that hooks
 * URL.createObjectURL, registers a download-complete receiver, exposes two JavaScript interfaces,
 * then attaches the controller and back-press callback. Picking files spans two callbacks: a
 * granted permission request (code 2001) reopens the chooser, and the activity result (code 1001)
 * hands the picked URIs to the chooser's pending callback. A per-instance session id tags the log
 * lines and is passed to each helper.
 */
package com.talvovex.app.views

import android.content.ClipData
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.Toast
import java.util.UUID
import unnamed.ActivityBindingInitializer
import unnamed.BackPressCallback
import unnamed.BaseActivity
import unnamed.DownloadHandler
import unnamed.DownloadReceiver
import unnamed.FileChooser
import androidx.core.view.ViewCompat
import unnamed.InsetsListener
import unnamed.JsBridge
import unnamed.NavigationCallback
import unnamed.NavigationHandler
import unnamed.PrintInterface
import unnamed.ReceiverCallback
import unnamed.Tracker
import unnamed.ValueKind
import unnamed.WebViewController
import unnamed.WebViewDownloadListener
import unnamed.WebViewEventListener
import unnamed.WebViewUrlClient

public final class WebViewActivity :
    BaseActivity()
{
    public companion object
    {
        public const val NONE: Int = 0
    }
    /**
     * Assigned from the binding in onCreate, so reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    public lateinit var mWebView: WebView
        private set
    /**
     * The binding is built on the first read of value; later reads in onCreate get the same
     * instance, so the root and the WebView come from one layout.
     */
    private val bindingLazy =
        lazy(
            ActivityBindingInitializer(
                this,
                4.toByte()
            )
        )
    /**
     * Stays null until onCreate builds the controller and attaches it to mWebView.
     */
    public var webViewController: WebViewController? = null
        private set
    public lateinit var tracker: Tracker
        private set
    public lateinit var downloadHandler: DownloadHandler
        private set
    public lateinit var navigationHandler: NavigationHandler
        private set
    public lateinit var fileChooser: FileChooser
        private set
    private var downloadReceiver: DownloadReceiver? = null
    /**
     * Set to true by onNewIntent when the incoming intent carries data; no code here resets it.
     */
    var returnedFromPayment: Boolean = false
    /**
     * Uses the first eight characters of a random UUID, which come before its first hyphen:
     * "3f2a9c1e-77b0-…" gives "3f2a9c1e".
     */
    val sessionId: String = UUID.randomUUID().toString().take(
        8
    )
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)
        val chooser: FileChooser = this.fileChooser
        when(requestCode)
        {
            1001 ->
            {
                // A cancelled pick or a missing intent gives null, and that null is still
                // delivered to the callback.
                val uris: Array<Uri?>? = if (resultCode != RESULT_OK || data == null)
                    null
                else
                {
                    val clip: ClipData? = data.getClipData()
                    // Clip data, used for multi-select, takes priority: three picked items give an
                    // array of three. A single getData URI gives an array of one, and if neither
                    // is present the result is null.
                    if (clip != null)
                        Array<Uri?>(
                            clip.getItemCount()
                        )
                        {
                                i: Int -> clip.getItemAt(i).getUri()
                        }
                    else
                        data.getData()?.let { arrayOf<Uri?>(it) }
                }
                Log.i("FileChooser", "[WEB][" + chooser.tag + "][FileChooser][RESULT] " + "resultCode=" + resultCode + " uris=" + (uris?.size ?: 0))
                @Suppress("UNCHECKED_CAST")
                (chooser.pathCallback as ValueCallback<Array<Uri?>?>?)?.onReceiveValue(uris)
                // The callback is cleared after delivery, so a later result with the same code
                // passes nothing to an already answered callback.
                chooser.pathCallback = null
            }
            else -> return
        }
    }
    override fun onCreate(savedInstanceState: Bundle?): Unit
    {
        super.onCreate(savedInstanceState)
        ValueKind.logInfo(
            this.sessionId,
            "WebViewActivity",
            "LIFECYCLE",
            "onCreate(saved=" + (savedInstanceState != null) + ")"
        )
        // The content view must be set before the root and the WebView are read from the binding
        // below.
        setContentView(this.bindingLazy.value.root)

        val root = this.bindingLazy.value.root
        ViewCompat.setOnApplyWindowInsetsListener(root, InsetsListener(this, 11.toByte()))
        this.mWebView = this.bindingLazy.value.webView
        this.downloadHandler = DownloadHandler(
            this,
            this.sessionId
        )
        this.fileChooser = FileChooser(
            this,
            this.sessionId
        )
        this.navigationHandler = NavigationHandler(
            this,
            this.downloadHandler,
            NavigationCallback(8.toByte()),
            this.sessionId
        )
        // On recreation the WebView starts empty, because onSaveInstanceState stores no WebView
        // state, so the last saved link is reloaded instead.
        if (savedInstanceState != null)
        {
            val sp: SharedPreferences = this.getApplicationContext().getSharedPreferences("app_shared_prefs", MODE_PRIVATE)
            val raw: String? = sp.getString("link", null)
            // A missing preference becomes an empty string, which sends control to
            // loadUrlFromIntent.
            val lastUrl: String = raw?.trim() ?: ""
            if (
                !lastUrl.isBlank()
                && lastUrl != "about:blank"
            )
            {
                ValueKind.logInfo(
                    this.sessionId,
                    "WebViewActivity",
                    "STATE",
                    "restore from lastUrl"
                )
                this.mWebView.loadUrl(lastUrl)
            }
            else
                this.loadUrlFromIntent()
        }
        else
        {
            this.loadUrlFromIntent()
        }
        // The wrapper still returns the original object URL, so the page keeps working. The data
        // URL is sent later, once the FileReader finishes, and only if
        // window.Android.downloadImage exists.
        Log.i("JsInjectors", "[WEB][" + this.sessionId + "][JsInjectors][INJECT] injectInterceptBlobCreateObjectUrl()")
        // Hand blobs passed to URL.createObjectURL to the Android bridge as data URLs
        this.mWebView.evaluateJavascript(
            ("(function() {\n" + "    const originalCreateObjectURL = URL.createObjectURL;\n" + "    URL.createObjectURL = function(blob) {\n" + "        const reader = new FileReader();\n" + "        reader.onloadend = function() {\n" + "            const base64data = reader.result;\n" + "            if (window.Android && window.Android.downloadImage) {\n" + "                window.Android.downloadImage(base64data);\n" + "            }\n" + "        };\n" + "        reader.readAsDataURL(blob);\n" + "        return originalCreateObjectURL.call(URL, blob);\n" + "    };\n" + "})();"),
            null
        )
        val dr: DownloadReceiver = DownloadReceiver(
            this.sessionId,
            ReceiverCallback(
                this,
                4.toByte()
            )
        )
        // Kept so onDestroy can unregister the same receiver instance.
        this.downloadReceiver = dr
        // Exported: the completion broadcast comes from the system's download app.
        registerReceiver(dr, IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"), RECEIVER_EXPORTED)
        Log.i("WebViewActivity", "[WEB][" + this.sessionId + "][WebViewActivity][CONFIG] configureWebView()")
        // Registered under "Android", the name the injected script checks for downloadImage.
        this.mWebView.addJavascriptInterface(
            JsBridge(
                this,
                this.downloadHandler,
                this.sessionId
            ), "Android")
        this.mWebView.addJavascriptInterface(PrintInterface(this), "AndroidPrint")
        // The controller receives mWebView both in its constructor and in attach, right after it
        // is built.
        this.webViewController =
        WebViewController(
            this.mWebView,
            WebViewUrlClient(
                this
            ),
            WebViewEventListener(
                this,
                1.toByte()
            ),
            this.sessionId
        ).also(
            fun(t: WebViewController)
            {
                t.attach(
                    mWebView
                )
            }
        )
        this.mWebView.setDownloadListener(
            WebViewDownloadListener(
                this
            )
        )
        this.tracker = Tracker()
        // Passing the activity as owner ties the callback to this activity's lifecycle, so it is
        // removed when the activity is destroyed.
        this.onBackPressedDispatcher.addCallback(
            this,
            BackPressCallback(
                this
            )
        )
    }
    override fun onDestroy()
    {
        super.onDestroy()
        Log.i("WebViewActivity", "[WEB][" + this.sessionId + "][WebViewActivity][LIFECYCLE] onDestroy()")
        // The receiver is null if onCreate stopped before registration. Any exception from
        // unregistering is swallowed, so onDestroy finishes.
        val r: DownloadReceiver? = this.downloadReceiver
        if (r != null)
        {
            try
            {
                this.unregisterReceiver(r)
            }
            catch (e: Exception)
            {
                // failures while unregistering are ignored
            }
        }
    }
    override fun onNewIntent(intent: Intent)
    {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls, including loadUrlFromIntent,
        // read this intent rather than the launch one.
        this.setIntent(intent)
        val data: Uri? = intent.getData()
        // An intent with data only sets the flag and logs; no page is loaded or reloaded here.
        if (data != null)
        {
            this.returnedFromPayment = true
            ValueKind.logWarning(
                this.sessionId,
                "WebViewActivity",
                "NEW_INTENT",
                "returned from payment data=" + intent.getData(),
                null
            )
            return
        }
        Log.i("WebViewActivity", "[WEB][" + this.sessionId + "][WebViewActivity][NEW_INTENT] intent without data")
    }
    override fun onPause()
    {
        super.onPause()
        Log.i("WebViewActivity", "[WEB][" + this.sessionId + "][WebViewActivity][LIFECYCLE] onPause()")
        // Pauses the WebView along with the activity; onResume resumes it.
        this.mWebView.onPause()
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val chooser: FileChooser = this.fileChooser
        // Only requests with code 2001 are handled here; all other codes are ignored.
        if (requestCode != 2001)
            return
        // An empty grantResults array, which an interrupted request can produce, counts as denied,
        // and so does any single denied permission.
        val granted: Boolean = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        Log.i("FileChooser", "[WEB][" + chooser.tag + "][FileChooser][PERMISSION_RESULT] " + "granted=" + granted)
        if (granted)
        {
            chooser.openChooser()
            return
        }
        // On denial a short toast is shown and the chooser is not opened.
        Toast.makeText(
            chooser.activity,
            "\u0420\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u0435 \u043d\u0430 \u0434\u043e\u0441\u0442\u0443\u043f \u043a \u0444\u043e\u0442\u043e \u043e\u0442\u043a\u043b\u043e\u043d\u0435\u043d\u043e",
            Toast.LENGTH_SHORT
        ).show()
    }
    override fun onResume()
    {
        super.onResume()
        Log.i("WebViewActivity", "[WEB][" + this.sessionId + "][WebViewActivity][LIFECYCLE] onResume()")
        this.mWebView.onResume()
    }
    override fun onSaveInstanceState(outState: Bundle)
    {
        super.onSaveInstanceState(outState)
        // Nothing is added to the bundle; a restore relies on the "link" preference that
        // loadUrlFromIntent writes.
        Log.i("WebViewActivity", "[WEB][" + this.sessionId + "][WebViewActivity][STATE] skip WebView.saveState (avoid TransactionTooLarge)")
    }
    public fun loadUrlFromIntent(): Unit
    {
        val url: String? = this.getIntent().getExtras()?.getString("url")
        if (url != null)
        {
            ValueKind.logInfo(
                this.sessionId,
                "WebViewActivity",
                "LOAD_URL",
                url
            )
            // Blank or "about:blank" URLs are still loaded below but not saved, so a later restore
            // falls back to the intent again. For example, "about:blank" loads, but the stored
            // link stays unchanged.
            if (
                !url.isBlank()
                && url != "about:blank"
            )
            {
                val sp: SharedPreferences = this.getApplicationContext().getSharedPreferences("app_shared_prefs", MODE_PRIVATE)
                sp.edit().putString("link", url).apply()
                ValueKind.logInfo(
                    this.sessionId,
                    "WebViewActivity",
                    "SAVE_URL",
                    "entry url saved"
                )
            }
            this.mWebView.loadUrl(url)
            return
        }
        // With no "url" extra nothing is loaded, and the WebView keeps whatever it already shows.
        ValueKind.logWarning(
            this.sessionId,
            "WebViewActivity",
            "LOAD_URL",
            "no extra 'url'",
            null
        )
    }
}
