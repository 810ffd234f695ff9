/*
 * Robolectric tests of the launcher's update decision, driven by remote config from a LocalServer:
 * open the update screen, forced or not, or go on to the web screen with the launch URL. They
 * check the APK link probe before the update screen opens: a HEAD, plus a one-byte ranged GET when
 * HEAD gets 405. They also check that a failed config fetch falls back to the saved URL, and what
 * the launcher does with the update screen's result. The update_storage preferences carry the
 * skipped version, skip time and saved URL from one launch to the next within a test.
 */
package com.talvovex.app

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.sun.net.httpserver.HttpServer
import com.talvovex.app.views.PreLoaderActivity
import com.talvovex.app.views.UpdateActivity
import com.talvovex.app.views.WebViewActivity
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.AppHarness
import testsupport.LocalServer
import unnamed.DownloadInstallReceiver
import unnamed.RemoteConfigClient

/** Remote config, the update decision, the APK link probe, the update result. */
@RunWith(RobolectricTestRunner::class)
class UpdateFlowTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val server = LocalServer()
    private val store get() = app.getSharedPreferences("update_storage", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        AppHarness.setOnline(true)
        RemoteConfigClient.serverUrl = server.url("/rc.json")
        // An /app.apk route is served in every test, so an apk_url pointing at it passes the link
        // probe.
        server.serve("/app.apk", "apk")
    }

    @After
    fun tearDown() {
        server.close()
        RemoteConfigClient.serverUrl = null
    }

    /**
     * Each key gets the config prefix, and the main URL is set first, so each case lists only what
     * differs; a later main_url pair overrides it.
     */
    private fun config(vararg kv: Pair<String, Any>) {
        val o = JSONObject().put("talvovex_main_url", "https://main.example/")
        for ((k, v) in kv) o.put("talvovex_$k", v)
        server.serve("/rc.json", o.toString())
    }

    /** Starts the launcher; returns it and the screen it opened next. */
    private fun launch(): Pair<PreLoaderActivity, Intent?> {
        val a = Robolectric.buildActivity(PreLoaderActivity::class.java).setup().get()
        return a to AppHarness.nextStarted(a)
    }

    /**
     * Class name of the screen the intent opens, or null when nothing was started.
     */
    private fun Intent?.screen() = this?.component?.className

    @Test
    fun remoteConfigDecidesBetweenUpdateAndProceed() {
        val apk = server.url("/app.apk")
        // Newer and forced.
        config("latest_version_code" to 5, "force_update" to true, "apk_url" to apk)
        // latest_version_code 5 counts as newer than the installed build, so with force_update the
        // launcher opens the update screen with force true.
        var (_, next) = launch()
        assertEquals(UpdateActivity::class.java.name, next.screen())
        assertTrue(next!!.getBooleanExtra("force", false))
        // Newer, optional, this version skipped just now and 3 days to wait: proceed.
        store.edit().putInt("skipped_version", 5).putLong("last_skip_time", System.currentTimeMillis()).apply()
        config("latest_version_code" to 5, "remind_after_days" to 3, "apk_url" to apk)
        next = launch().second
        assertEquals(WebViewActivity::class.java.name, next.screen())
        assertTrue(next!!.getStringExtra("url")!!.startsWith("https://main.example/"))
        // The wait has passed: the update screen again, not forced.
        store.edit().putLong("last_skip_time", System.currentTimeMillis() - 4 * 86_400_000L).apply()
        next = launch().second
        assertEquals(UpdateActivity::class.java.name, next.screen())
        assertFalse(next!!.getBooleanExtra("force", true))
        // Up to date: the skip record is dropped; reset_domains drops the saved main.example url.
        config("latest_version_code" to 1, "reset_domains" to true, "main_url" to "https://other.example/")
        next = launch().second
        assertEquals(WebViewActivity::class.java.name, next.screen())
        assertTrue(next!!.getStringExtra("url")!!.startsWith("https://other.example/"))
        assertFalse(store.contains("skipped_version") || store.contains("last_skip_time"))
    }

    @Test
    fun failedFetchProceedsWithTheSavedUrl() {
        // A 500 answer counts as a failed fetch: the launcher opens the saved URL unchanged,
        // clears its fetching flag and finishes.
        server.serve("/rc.json", "down", 500)
        store.edit().putString("saved_url", "https://saved.example/?external_id=e&sub1=t").apply()
        val (a, next) = launch()
        assertEquals("https://saved.example/?external_id=e&sub1=t", next!!.getStringExtra("url"))
        assertFalse(a.remoteConfigFetching)
        assertTrue(a.isFinishing)
    }

    @Test
    fun validApkLinkOpensTheUpdateScreenWithAllExtras() {
        // Each config field reaches the update screen under its own extra: update_title as
        // updateTitle, update_primary_button as primaryButtonText, and so on.
        config(
            "latest_version_code" to 7, "apk_url" to server.url("/app.apk"), "show_close_button" to true,
            "show_skip_button" to true, "update_title" to "New", "update_description" to "Better",
            "update_primary_button" to "Get", "update_secondary_button" to "Later"
        )
        val (a, next) = launch()
        assertEquals(UpdateActivity::class.java.name, next.screen())
        val e = next!!
        assertEquals(server.url("/app.apk"), e.getStringExtra("apkUrl"))
        assertEquals(listOf("New", "Better", "Get", "Later"),
            listOf("updateTitle", "updateDescription", "primaryButtonText", "secondaryButtonText").map { e.getStringExtra(it) })
        assertTrue(e.getBooleanExtra("showCloseButton", false) && e.getBooleanExtra("showSkipButton", false))
        // When the update screen opens, the OneSignal decision is already complete, and the APK
        // link was checked with one HEAD and no download.
        assertTrue(a.oneSignalDecisionDeferred.isCompleted)
        assertEquals(listOf("HEAD /app.apk"), server.requests.filter { it.contains("app.apk") })
    }

    @Test
    fun headNotAllowedFallsBackToRangedGet() {
        // A separate server on a free port answers HEAD with 405 and anything else with 206. It
        // records each request's method and Range header, empty when absent.
        val probe = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val seen = ArrayList<String>()
        probe.createContext("/a.apk") { ex ->
            seen += ex.requestMethod + " " + (ex.requestHeaders.getFirst("Range") ?: "")
            ex.sendResponseHeaders(if (ex.requestMethod == "HEAD") 405 else 206, -1)
            ex.close()
        }
        probe.start()
        try {
            config("latest_version_code" to 7, "apk_url" to "http://127.0.0.1:${probe.address.port}/a.apk")
            assertEquals(UpdateActivity::class.java.name, launch().second.screen())
            // HEAD is refused, so the probe repeats as a GET for the first byte only, and the 206
            // counts as reachable.
            assertEquals(listOf("HEAD ", "GET bytes=0-0"), seen)
        } finally {
            probe.stop(0)
        }
    }

    @Test
    fun unusableApkLinksProceed() {
        // Not http(s).
        config("latest_version_code" to 7, "force_update" to true, "apk_url" to "ftp://files.example/a.apk")
        assertEquals(WebViewActivity::class.java.name, launch().second.screen())
        // HEAD answers 404: no GET, proceed.
        store.edit().remove("saved_url").apply()
        config("latest_version_code" to 7, "apk_url" to server.url("/missing.apk"))
        assertEquals(WebViewActivity::class.java.name, launch().second.screen())
        // A 404 to HEAD ends the probe without the ranged GET, and the launcher proceeds.
        assertEquals(listOf("HEAD /missing.apk"), server.requests.filter { it.contains("missing") })
    }

    @Test
    fun updateResultDownloadsAndInstallsOrRecordsTheSkip() {
        config("latest_version_code" to 9, "apk_url" to server.url("/app.apk"))
        val (a, next) = launch()
        // Update: the APK is enqueued, its completion opens the installer.
        shadowOf(a).receiveResult(next!!, Activity.RESULT_OK, null)
        val dm = a.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        assertEquals(1, shadowOf(dm).requestCount)
        // The system's download app sends the completion: the receiver must be exported.
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is DownloadInstallReceiver && it.flags == Context.RECEIVER_EXPORTED })
        val id = dm.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) }
        // Marks the download successful, so the completion broadcast below leads to the installer
        // intent.
        shadowOf(shadowOf(dm).getRequest(id)).status = DownloadManager.STATUS_SUCCESSFUL
        a.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id).setPackage(a.packageName))
        val install = AppHarness.nextStarted(a)
        assertNotNull(install)
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install.type)

        // Skip: the offered version and the time are recorded, then the app goes on.
        val (b, update) = launch()
        // RESULT_CANCELED records the skip of version 9 and its time, then the launcher goes on to
        // the web screen.
        shadowOf(b).receiveResult(update!!, Activity.RESULT_CANCELED, null)
        assertEquals(9, store.getInt("skipped_version", -1))
        assertTrue(store.getLong("last_skip_time", 0L) > 0L)
        assertEquals(WebViewActivity::class.java.name, AppHarness.nextStarted(b).screen())
    }
}
