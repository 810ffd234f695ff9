/*
 * Robolectric tests of the update screen on its own, built from an intent with an APK URL and
 * optional extras, and of InstallResultReceiver. Tapping Update enqueues the APK with
 * DownloadManager and shows progress on the button. On the completion broadcast the screen commits
 * a PackageInstaller session, sends the user to the unknown-sources setting first, or falls back
 * to an ACTION_VIEW install intent. The installer's status returns through the session's
 * PendingIntent to the receiver, which records package_replaced on success.
 */
package com.talvovex.app

import android.app.Activity
import android.app.DownloadManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.talvovex.app.common.InstallResultReceiver
import com.talvovex.app.views.UpdateActivity
import java.io.ByteArrayInputStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testsupport.AppHarness
import unnamed.FileNameUtils

/** The update screen, its download and install, and the install result receiver. */
@RunWith(RobolectricTestRunner::class)
class UpdateScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dm get() = app.getSystemService(DownloadManager::class.java)!!
    private val apk = "https://host.example/app.apk"

    @Before
    fun setUp() = AppHarness.setOnline(true)

    private fun open(vararg extras: Pair<String, Any>): UpdateActivity {
        val i = Intent(app, UpdateActivity::class.java).putExtra("apkUrl", apk)
        // Booleans and strings need different putExtra overloads; a value of any other type fails
        // the cast.
        for ((k, v) in extras) if (v is Boolean) i.putExtra(k, v) else i.putExtra(k, v as String)
        return Robolectric.buildActivity(UpdateActivity::class.java, i).setup().get()
    }

    /**
     * Runs main-looper tasks over ms of shadow time; with 0 only tasks due now run.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun UpdateActivity.view(id: Int) = findViewById<View>(id)!!
    private fun UpdateActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /** Clicks Update and lets the download reach [status]; returns the button. */
    private fun download(a: UpdateActivity, status: Int): TextView {
        val btn = a.findViewById<TextView>(R.id.btnUpdate)!!
        btn.performClick()
        val req = shadowOf(dm).getRequest(a.downloadId)
        assertEquals(apk, shadowOf(req).uri.toString())
        shadowOf(req).setTotalSize(100)
        shadowOf(req).setBytesSoFar(40)
        idle(600)
        assertFalse(btn.isEnabled)
        assertEquals("Downloading… 40%", btn.text.toString())
        shadowOf(req).setStatus(status)
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, a.downloadId))
        idle()
        return btn
    }

    @Test
    fun screenShowsItsExtrasAndAnswersThePreloader() {
        val a = open(
            "updateTitle" to "New version", "updateDescription" to "Fixes", "primaryButtonText" to "Get it",
            "secondaryButtonText" to "Later", "showCloseButton" to false
        )
        assertEquals("New version", a.text(R.id.title))
        assertEquals("Fixes", a.text(R.id.description))
        assertEquals("Get it", a.text(R.id.btnUpdate))
        assertEquals("Later", ((a.view(R.id.btnSkip) as ViewGroup).getChildAt(0) as TextView).text.toString())
        assertEquals(View.VISIBLE, a.view(R.id.btnSkip).visibility)
        assertEquals(View.GONE, a.view(R.id.btnClose).visibility)
        // These URLs are set after the screen opened, and the buttons still open them, so they are
        // read at click time.
        FileNameUtils.getConfig(app).telegramUrl = "https://t.me/support"
        FileNameUtils.getConfig(app).chatUrl = "https://chat.example/"
        a.view(R.id.btnTelegram).performClick()
        assertEquals("https://t.me/support", shadowOf(a).nextStartedActivity.dataString)
        a.view(R.id.btnChat).performClick()
        assertEquals("https://chat.example/", shadowOf(a).nextStartedActivity.dataString)
        // Skip finishes with RESULT_CANCELED, the result the launcher treats as a skip.
        a.view(R.id.btnSkip).performClick()
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).resultCode)

        val forced = open("force" to true)
        assertEquals(View.GONE, forced.view(R.id.btnSkip).visibility)
        assertEquals(View.GONE, forced.view(R.id.btnClose).visibility)
        // With force set, both skip and close are hidden and back does not close the screen.
        forced.onBackPressed()
        assertFalse(forced.isFinishing)
    }

    @Test
    fun updateDownloadsAndInstallsThroughPackageInstaller() {
        // Installs are already allowed, so the finished download goes straight to
        // PackageInstaller.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val a = open()
        val btn = a.findViewById<TextView>(R.id.btnUpdate)!!
        btn.performClick()
        val req = shadowOf(dm).getRequest(a.downloadId)
        shadowOf(req).setStatus(DownloadManager.STATUS_SUCCESSFUL)
        // Gives the downloaded file's content URI readable bytes so the session can be written.
        shadowOf(app.contentResolver).registerInputStream(dm.getUriForDownloadedFile(a.downloadId), ByteArrayInputStream("apk".toByteArray()))
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, a.downloadId))
        idle()
        // The session was written and committed; the screen leaves the installer in front, and the
        // installer's answer reaches InstallResultReceiver through the commit's PendingIntent.
        assertEquals(1, app.packageManager.packageInstaller.mySessions.size)
        assertTrue(a.isFinishing)
        assertTrue(shadowOf(a).nextStartedActivity == null)
        // The installer adds its status to the commit's PendingIntent.
        val sessionId = app.packageManager.packageInstaller.mySessions[0].sessionId
        // FLAG_NO_CREATE returns the PendingIntent made at commit, whose request code is the
        // session id, or null; the !! asserts it exists. Sending it with STATUS_SUCCESS plays the
        // installer's answer.
        PendingIntent.getBroadcast(app, sessionId, Intent(app, InstallResultReceiver::class.java), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
            .send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        idle()
        assertTrue(app.getSharedPreferences("update_storage", 0).getBoolean("package_replaced", false))
    }

    @Test
    fun installWaitsForPermissionAndFallsBackToActionView() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val a = open()
        val btn = download(a, DownloadManager.STATUS_SUCCESSFUL)
        // Without install permission, the screen opens the unknown-sources setting, sets
        // awaitingInstallPermission and re-enables Update.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).nextStartedActivity.action)
        assertTrue(a.awaitingInstallPermission)
        assertTrue(btn.isEnabled)
        // Permission granted while away: onResume installs. No stream is readable for the download's
        // uri, so PackageInstaller fails and the APK goes to ACTION_VIEW.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // onResume is called directly to play the return from the settings screen.
        a.onResume()
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/vnd.android.package-archive", view.type)
        assertEquals(a.apkUri, view.data)
        assertTrue(a.isFinishing)
    }

    @Test
    fun failuresRestoreTheButtons() {
        // A blank primaryButtonText falls back to Update, the text restored after the failed
        // download.
        val a = open("primaryButtonText" to "")
        val btn = download(a, DownloadManager.STATUS_FAILED)
        assertTrue(btn.isEnabled)
        assertTrue(a.view(R.id.btnSkip).isEnabled)
        assertEquals("Update", btn.text.toString())
        // After STATUS_FAILED, Update and skip are enabled again, the description shows the
        // failure message, and no install is in progress.
        assertEquals("Download failed. Please try again.", a.text(R.id.description))
        assertFalse(a.installInProgress)
        // Offline: the button only says so.
        AppHarness.setOnline(false)
        val count = shadowOf(dm).requestCount
        btn.performClick()
        // Offline, tapping Update enqueues nothing and only shows the toast.
        assertEquals(count, shadowOf(dm).requestCount)
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
        // A link DownloadManager refuses: buttons back at once.
        AppHarness.setOnline(true)
        val bad = open()
        // apkUrl is replaced after the screen opened. DownloadManager.Request takes only http and
        // https URIs, so the ftp link fails at enqueue and the buttons come back at once.
        bad.apkUrl = "ftp://host.example/app.apk"
        bad.findViewById<TextView>(R.id.btnUpdate)!!.performClick()
        assertTrue(bad.findViewById<TextView>(R.id.btnUpdate)!!.isEnabled)
        assertFalse(bad.installInProgress)
    }

    @Test
    fun installResultReceiverHandlesEachStatus() {
        val receiver = InstallResultReceiver()
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // STATUS_PENDING_USER_ACTION starts the confirmation intent from EXTRA_INTENT with
        // FLAG_ACTIVITY_NEW_TASK, which a start from a non-activity context needs.
        receiver.onReceive(app, Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(confirm.action, started.action)
        assertTrue((started.flags and Intent.FLAG_ACTIVITY_NEW_TASK) != 0)
        val prefs = app.getSharedPreferences("update_storage", 0)
        // A failure with a message neither sets package_replaced nor starts anything.
        receiver.onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "conflict"))
        assertFalse(prefs.getBoolean("package_replaced", false))
        assertNull(shadowOf(app).nextStartedActivity)
        receiver.onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        assertTrue(prefs.getBoolean("package_replaced", false))
    }
}
