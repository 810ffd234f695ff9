/*
 * Acts as the launch screen: it shows a loading layout, checks for validated internet, and either
 * swaps to a no-internet layout or starts a remote config fetch whose follow-up work runs in
 * coroutines handed the lifecycle scope. Showing one layout clears the other's binding, and the
 * showingNoInternet and remoteConfigFetching flags coordinate retries from the retry button and
 * from onResume. An install UUID is created once and persisted in prefs, and onCreate must assign
 * it before buildAppTag or decorateUrl read it. When the update activity returns RESULT_OK, the
 * APK at apkUrl is enqueued with DownloadManager; otherwise the skipped version is recorded and
 * config is fetched again.
 */
package com.talvovex.app.views

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings
import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.tasks.Tasks
import com.onesignal.OneSignal
import com.talvovex.app.R
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withTimeoutOrNull
import unnamed.ActivityCallback
import unnamed.ActivityNoInternetBinding
import unnamed.ActivityPreLoaderBinding
import unnamed.ApkRequest
import unnamed.AttributionData
import unnamed.BaseActivity
import unnamed.CallbackConfig
import unnamed.ConfigSettings
import unnamed.CoroutineLauncher
import unnamed.DefaultFactory
import unnamed.DeferredValueFactory
import unnamed.DownloadInstallReceiver
import unnamed.EdgeToEdgeHelper
import unnamed.ErrorThrower
import unnamed.InstallUuidTask
import unnamed.PaddingInsetsListener
import unnamed.RemoteConfigClient
import unnamed.RemoteConfigListener
import unnamed.ResumableTaskLambda
import unnamed.TimedFetchBlock
import unnamed.UpdateCheckTask
import unnamed.UpdateManager
import unnamed.UpdatePrefs
import unnamed.UrlParams

class PreLoaderActivity : BaseActivity() {

    /**
     * At most one of these two bindings is non-null after a show method runs, because each show
     * method nulls the other binding first.
     */
    var preLoaderBinding: ActivityPreLoaderBinding? = null
    var noInternetBinding: ActivityNoInternetBinding? = null

    val buildUrl: String
        get() = buildUrlLazy.value

    /**
     * This is the source of the download URI when the update activity returns RESULT_OK.
     */
    var apkUrl: String = ""

    /**
     * The value -1 means not read yet; onActivityResult treats any value of 0 or below as unknown
     * and reads it again through getVersionCode.
     */
    var cachedVersionCode: Int = -1
    /**
     * Held as a Short and widened with toInt before it is compared with the incoming requestCode.
     */
    val updateRequestCode: Short = 9001

    lateinit var updatePrefs: UpdatePrefs
    lateinit var updateManager: UpdateManager

    /**
     * Created on first access rather than during construction, so the activity is not asked for
     * preferences before it has a context.
     */
    val prefs: SharedPreferences by lazy(DeferredValueFactory(this, 0))

    /**
     * This is true only while the no-internet layout is on screen; onResume and the retry button
     * use it to decide whether to go back to the preloader.
     */
    var showingNoInternet = false
    /**
     * Guards fetchRemoteConfig against starting a second fetch while one is in flight.
     */
    var remoteConfigFetching = false

    lateinit var installUuid: String
    lateinit var oneSignalDecisionDeferred: CompletableDeferred<Boolean>

    /**
     * Registering during construction meets the Activity Result API rule that registration must
     * happen before the activity is started.
     */
    init {
        registerForActivityResult(CallbackConfig(0), ActivityCallback(this, 20))
    }

    val httpClientLazy: Lazy<Any?> = lazy(DefaultFactory(4))
    val appIdLazy: Lazy<Any?> = lazy(DeferredValueFactory(this, 1))
    val buildUrlLazy: Lazy<String> = lazy(DeferredValueFactory(this, 2))
    val appTagLazy: Lazy<String?> = lazy(DeferredValueFactory(this, 3))
    val externalKeyLazy: Lazy<String> = lazy(DeferredValueFactory(this, 4))
    val pushRegistrationLazy: Lazy<Any?> = lazy(DeferredValueFactory(this, 5))

    /**
     * Passes lifecycleScope and the main dispatcher to CoroutineLauncher, so the work is tied to
     * this activity's lifecycle.
     */
    fun fetchConfigAsync(client: RemoteConfigClient, request: ApkRequest?) {
        CoroutineLauncher.launch(
            lifecycleScope,
            Dispatchers.Main,
            null,
            ResumableTaskLambda(this, client, request, null, 0),
            2
        )
    }

    /**
     * Keeps the tag idempotent per value: a second call with "abc" returns early. A OneSignal
     * failure is swallowed but the value is still stored, so that tag is never retried.
     */
    fun recordInstalledTag(tag: String) {
        if (prefs.getString("installed_tag_uuid", null) == tag) return
        try {
            OneSignal.User.addTag("stage", "installed")
        } catch (e: Throwable) { }
        prefs.edit { putString("installed_tag_uuid", tag) }
    }

    fun showNoInternetScreen() {
        // Drops the preloader binding so the views being replaced are not kept alive.
        preLoaderBinding = null

        val view = layoutInflater.inflate(R.layout.activity_no_internet, null, false)

        // Each required child view is looked up in turn; the first missing one is reported.
        var missingId = R.id.btnChat
        // Each early return@run leaves missingId on the view that failed. For example, if btnSkip
        // is absent, the raise below reports R.id.btnSkip.
        run {
            if (ViewBindings.findChildViewById<LinearLayout>(view, R.id.btnChat) == null) return@run
            missingId = R.id.btnClose
            val btnClose = ViewBindings.findChildViewById<ImageView>(view, R.id.btnClose) ?: return@run
            missingId = R.id.btnSkip
            val btnSkip = ViewBindings.findChildViewById<LinearLayout>(view, R.id.btnSkip) ?: return@run
            missingId = R.id.btnTelegram
            if (ViewBindings.findChildViewById<LinearLayout>(view, R.id.btnTelegram) == null) return@run
            missingId = R.id.btnUpdate
            val btnUpdate = ViewBindings.findChildViewById<TextView>(view, R.id.btnUpdate) ?: return@run
            missingId = R.id.content
            if (ViewBindings.findChildViewById<LinearLayout>(view, R.id.content) == null) return@run
            missingId = R.id.description
            if (ViewBindings.findChildViewById<TextView>(view, R.id.description) == null) return@run
            missingId = R.id.header
            val header = ViewBindings.findChildViewById<FrameLayout>(view, R.id.header) ?: return@run
            missingId = R.id.illustration
            if (ViewBindings.findChildViewById<ImageView>(view, R.id.illustration) == null) return@run
            missingId = R.id.logo
            if (ViewBindings.findChildViewById<ImageView>(view, R.id.logo) == null) return@run
            missingId = R.id.root
            val root = ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.root) ?: return@run
            // This cast requires the inflated layout's root to be a NestedScrollView; any other
            // type throws ClassCastException instead of reaching the missing-view report.
            view as NestedScrollView
            missingId = R.id.support
            val support = ViewBindings.findChildViewById<LinearLayout>(view, R.id.support) ?: return@run
            missingId = R.id.title
            if (ViewBindings.findChildViewById<TextView>(view, R.id.title) == null) return@run

            // Only six of the checked views are kept in the binding; the rest are checked for
            // presence only.
            val binding = ActivityNoInternetBinding(btnClose, btnSkip, btnUpdate, header, root, support)
            noInternetBinding = binding

            (root.parent as? ViewGroup)?.removeView(root)
            // Root was detached from its inflated parent just above, because adding a view that
            // already has a parent throws IllegalStateException.
            setContentView(root)
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.status_bar_pin_up_color)

            val headerView: View = binding.header
            ViewCompat.setOnApplyWindowInsetsListener(
                headerView,
                PaddingInsetsListener(
                    headerView.paddingLeft,
                    headerView.paddingTop,
                    headerView.paddingRight,
                    headerView.paddingBottom,
                    1
                )
            )
            // Requests an insets pass now so the listener applies padding immediately instead of
            // waiting for the next dispatch.
            ViewCompat.requestApplyInsets(headerView)

            // Set only after the layout is fully in place, so onResume never sees the flag for a
            // screen that failed to build.
            showingNoInternet = true

            binding.btnClose.visibility = View.GONE
            binding.support.visibility = View.GONE

            // Retries only with validated internet. Unlike onResume, this handler leaves
            // remoteConfigFetching as it is, so fetchRemoteConfig returns early if that flag is
            // still set.
            binding.btnUpdate.setOnClickListener {
                if (hasInternet()) {
                    showingNoInternet = false
                    showPreLoaderScreen()
                    fetchRemoteConfig()
                } else {
                    Log.w(TAG, "btnUpdate pressed but still no internet")
                }
            }

            binding.btnSkip.setOnClickListener {
                finish()
            }
            return
        }
        // Reached only when the run block exited early because a view was missing.
        ErrorThrower.raise("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    fun showPreLoaderScreen() {
        noInternetBinding = null

        val view = layoutInflater.inflate(R.layout.activity_pre_loader, null, false)
        // Only animationView is checked here; the root is assumed to be a ConstraintLayout by the
        // cast below.
        if (ViewBindings.findChildViewById<LottieAnimationView>(view, R.id.animationView) != null) {
            val root = view as ConstraintLayout
            val binding = ActivityPreLoaderBinding(root, 3)
            preLoaderBinding = binding

            (root.parent as? ViewGroup)?.removeView(root)
            setContentView(root)
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.status_bar_pin_up_color)

            val content: View = binding.content
            ViewCompat.setOnApplyWindowInsetsListener(
                content,
                PaddingInsetsListener(
                    content.paddingLeft,
                    content.paddingTop,
                    content.paddingRight,
                    content.paddingBottom,
                    0
                )
            )
            return
        }
        ErrorThrower.raise(
            "Missing required view with ID: " + view.resources.getResourceName(R.id.animationView)
        )
    }

    /**
     * Returns null on timeout, and a null result from the block also becomes false, so the caller
     * cannot tell a timeout from a negative answer.
     */
    suspend fun awaitWithTimeout(timeoutMillis: Long, pushId: String, optedIn: Boolean?): Boolean {
        val result: Boolean? = withTimeoutOrNull(timeoutMillis, TimedFetchBlock(this, pushId, optedIn, null))
        return result ?: false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for any other request code are ignored here after the superclass has seen them.
        if (requestCode != updateRequestCode.toInt()) return

        if (resultCode == RESULT_OK) {
            Log.d(TAG, "UpdateActivity → UPDATE")

            val url: String = apkUrl
            Log.d(TAG, "Downloading APK → '${redactUrl(url)}'")
            // The timestamp in the file name keeps repeated downloads from colliding inside the
            // app-specific external downloads directory.
            val request: DownloadManager.Request = DownloadManager.Request(url.toUri())
                .setTitle("App update")
                .setDescription("Downloading update…")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(
                    this,
                    Environment.DIRECTORY_DOWNLOADS,
                    "Sample_Update_" + System.currentTimeMillis() + ".apk"
                )
            val dm: DownloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            // enqueue returns the id that ACTION_DOWNLOAD_COMPLETE broadcasts carry in
            // EXTRA_DOWNLOAD_ID; it is passed to the receiver below together with the manager.
            val id: Long = dm.enqueue(request)
            Log.d(TAG, "Enqueued APK download | apkUrl='" + redactUrl(url) + "' downloadId=" + id)
            registerReceiver(
                DownloadInstallReceiver(id, this, dm),
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                // The completion broadcast comes from the system's download app, another package.
                Context.RECEIVER_EXPORTED
            )
            return
        }

        Log.d(TAG, "UpdateActivity → SKIP")
        // The skip path reuses the cached version code when it is positive. For example, with -1
        // cached, getVersionCode returns 42 and 42 is cached. A failure returns 0, which is cached
        // but read again next time.
        var currentCode: Int = cachedVersionCode
        if (currentCode <= 0) {
            currentCode = getVersionCode()
            cachedVersionCode = currentCode
        }

        // Both keys go in one apply, so the skipped version and its time are written together,
        // asynchronously.
        updatePrefs.prefs.edit()
            .putInt("skipped_version", currentCode)
            .putLong("last_skip_time", System.currentTimeMillis())
            .apply()

        val remoteConfig: RemoteConfigClient = RemoteConfigClient.getInstance()
        // After a skip, config is fetched again with no request attached.
        this.fetchConfigAsync(remoteConfig, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The preloader is shown before anything else, so a layout is in place while the setup
        // below runs.
        showPreLoaderScreen()

        // Reading buildUrl forces buildUrlLazy. Only whether the URL is non-blank is logged, never
        // the URL itself.
        Log.d(TAG, "PreLoader started | namespace=sample | buildUrlPresent=${buildUrl.isNotBlank()}")

        // These are assigned here and read by onActivityResult, which therefore depends on
        // onCreate having run.
        updatePrefs = UpdatePrefs(this)
        updateManager = UpdateManager(updatePrefs)

        // A stored value is reused unless it is null or blank; otherwise a random UUID is
        // generated and persisted, so the ID stays stable across launches.
        installUuid = prefs.getString("install_uuid", null)
            ?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString().also {
                prefs.edit { putString("install_uuid", it) }
            }
        Log.d(TAG, "installUuid=$installUuid")

        // Created before the launches below, so any coroutine handed this activity finds it
        // initialized.
        oneSignalDecisionDeferred = CompletableDeferred()

        CoroutineLauncher.launch(
            lifecycleScope,
            null,
            null,
            InstallUuidTask(this, installUuid, null),
            3
        )

        // fetchRemoteConfig checks connectivity again itself; this branch only picks the first
        // screen and log line.
        run {
            if (!hasInternet()) {
                Log.w(TAG, "No internet → show no-internet screen (RC fetch skipped)")
                showNoInternetScreen()
            } else {
                fetchRemoteConfig()
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Clears both bindings so no view references outlive the activity.
        preLoaderBinding = null
        noInternetBinding = null
    }

    override fun onResume() {
        super.onResume()
        // Edge-to-edge is applied again on every resume, not only at creation.
        EdgeToEdgeHelper.enable(this)

        // Covers returning from elsewhere with connectivity back. Both flags are reset so
        // fetchRemoteConfig is not blocked by a stale in-flight flag.
        if (showingNoInternet && hasInternet()) {
            Log.d(TAG, "Internet restored → back to preloader and fetch RC")
            showingNoInternet = false
            remoteConfigFetching = false
            showPreLoaderScreen()
            fetchRemoteConfig()
        }
    }

    /**
     * For example, appTagLazy " promo " and uuid "abc" give "promo-abc". A blank tag, the tag
     * "default" or a blank uuid give "". This reads installUuid, so it needs onCreate to have run.
     */
    fun buildAppTag(): String {
        val tag = appTagLazy.value.orEmpty().trim()
        val uuid = installUuid.trim()

        if (tag.isBlank() || tag == "default" || uuid.isBlank()) return ""

        return "$tag-$uuid"
    }

    fun decorateUrl(url: String, attribution: AttributionData?): String {
        // Non-HTTP input such as a market: URI is returned unchanged, with no external_id or tag
        // added.
        if (url.isBlank() || !isHttpUrl(url)) return url

        val withAttribution = if (attribution != null) {
            UrlParams.append(url, attribution.queryParams())
        } else {
            url
        }

        // external_id replaces any existing value instead of adding a duplicate.
        val withExternalId = withAttribution.appendOrReplaceQueryParam("external_id", installUuid)

        val appTag = buildAppTag().takeIf { it.isNotBlank() }

        return if (appTag != null) {
            // The parameter name comes from externalKeyLazy, and the value is the tag-uuid pair
            // from buildAppTag.
            withExternalId.appendOrReplaceQueryParam(externalKeyLazy.value, appTag)
        } else {
            withExternalId
        }
    }

    fun fetchRemoteConfig() {
        // Only one fetch runs at a time; when onResume and the retry button both fire, the second
        // call returns here.
        if (remoteConfigFetching) return
        remoteConfigFetching = true

        if (!hasInternet()) {
            Log.w(TAG, "fetchRemoteConfig(): no internet → show no-internet screen")
            // The flag is cleared before switching screens so a later retry is not blocked.
            remoteConfigFetching = false
            showNoInternetScreen()
            return
        }

        val remoteConfig: RemoteConfigClient = RemoteConfigClient.getInstance()

        val settings = ConfigSettings()
        settings.minimumFetchIntervalInSeconds = 0L
        // The settings task is submitted on the client's executor and is not awaited, so the check
        // launched below may start before it finishes.
        Tasks.call(remoteConfig.executor, RemoteConfigListener(remoteConfig, settings, 2))

        Log.d(TAG, "RC fetchAndActivate...")
        // UpdateCheckTask runs on the IO dispatcher with this activity and the client.
        CoroutineLauncher.launch(
            lifecycleScope,
            Dispatchers.IO,
            null,
            UpdateCheckTask(remoteConfig, this, null, 4),
            2
        )
    }


    /**
     * longVersionCode is truncated to Int. A failure returns 0, which onActivityResult treats as
     * unknown.
     */
    fun getVersionCode(): Int {
        return try {
            val pInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
            val code = pInfo.longVersionCode.toInt()
            Log.d(TAG, "currentVersionCode=$code")
            code
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get version code", e)
            0
        }
    }

    /**
     * Requires both INTERNET and VALIDATED. A captive-portal Wi-Fi has INTERNET but not VALIDATED,
     * so it counts as offline.
     */
    fun hasInternet(): Boolean {
        return try {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(network) ?: return false

            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } catch (e: Exception) {
            Log.e(TAG, "hasInternet() error", e)
            false
        }
    }

    companion object {
        const val NO_FLAGS: Int = 0

        private const val TAG = "PreLoaderActivity"

        @JvmStatic
        fun isHttpUrl(u: String): Boolean {
            val v: String = u.trim().lowercase()
            return v.startsWith("http://") || v.startsWith("https://")
        }

        @JvmStatic
        fun redactUrl(u: String): String {
            if (u.isBlank()) return u
            return try {
                val uri: Uri = u.toUri()
                val sensitive: Set<String> = setOf(
                    "token", "auth", "access_token", "refresh_token",
                    "apikey", "api_key"
                )
                val b: Uri.Builder = uri.buildUpon().clearQuery()
                for (name in uri.getQueryParameterNames()) {
                    val key: String = name.lowercase()
                    val shouldHide: Boolean = sensitive.contains(key)
                    for (value in uri.getQueryParameters(name)) {
                        b.appendQueryParameter(name, if (shouldHide) "***" else value)
                    }
                }
                b.build().toString()
            } catch (e: Exception) {
                u
            }
        }

        @JvmStatic
        fun String.appendOrReplaceQueryParam(name: String, value: String): String {
            if (isBlank()) return this

            return try {
                val uri: Uri = this.toUri()

                val fragment: String? = uri.fragment
                val b: Uri.Builder = uri.buildUpon().clearQuery().fragment(null)

                for (p in uri.getQueryParameterNames()) {
                    if (p == name) continue
                    for (v in uri.getQueryParameters(p)) {
                        b.appendQueryParameter(p, v)
                    }
                }

                b.appendQueryParameter(name, value)

                val rebuilt: Uri = b.build()
                if (!fragment.isNullOrBlank()) {
                    rebuilt.buildUpon().fragment(fragment).build().toString()
                } else {
                    rebuilt.toString()
                }
            } catch (e: Exception) {
                Log.e(TAG, "appendOrReplaceQueryParam failed for url='${redactUrl(this)}'", e)
                // This is reached when Uri cannot list query parameters, as with opaque URIs like
                // mailto:. The name and value are appended raw, without encoding.
                val sep: String = if (this.contains("?")) "&" else "?"
                "$this$sep$name=$value"
            }
        }
    }
}
