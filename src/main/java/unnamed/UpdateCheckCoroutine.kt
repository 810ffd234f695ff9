/*
 * Decides whether the preloader opens the update screen. checkApkAndOpenUpdate runs
 * UpdateCheckTask on the IO dispatcher. On false, the activity falls back to fetchConfigAsync.
 * Otherwise the activity stores the APK URL and version code, waits for the deferred OneSignal
 * decision, and starts UpdateActivity for a result, with extras taken from the request.
 * collectResults adds one ResultEntry per check whose evaluate returns true, then completes that
 * check.
 */
package unnamed

import android.content.Intent
import android.util.Log
import com.talvovex.app.views.PreLoaderActivity
import com.talvovex.app.views.UpdateActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

// Returns the value it was started with once every check has been handled.
suspend fun collectResults(receiver: Any?, items: List<ResultCheck>, results: ArrayList<ResultEntry>): Any? {
    for (item in items) {
        if (item.evaluate()) {
            results.add(ResultEntry(1, null))
            item.complete()
        }
    }
    return receiver
}

suspend fun checkApkAndOpenUpdate(
    scope: CoroutineScope,
    activity: PreLoaderActivity,
    request: ApkRequest,
    remoteConfig: RemoteConfigClient,
    decision: ShowUpdate
) {
    val apkUrl = request.apkUrl
    // The result is cast to Boolean, so any other value throws here.
    val isValid = withContext(Dispatchers.IO) {
        UpdateCheckTask(activity, request, null, 3).invokeSuspend(Unit) as Boolean
    }
    if (!isValid) {
        Log.e("PreLoaderActivity", "apk_url is unavailable='" + apkUrl + "' → proceed")
        activity.fetchConfigAsync(remoteConfig, request)
        return
    }
    // These fields are set before the wait below, so they stay filled even if the update screen
    // never opens.
    activity.apkUrl = apkUrl
    activity.cachedVersionCode = request.latestVersionCode
    // runCatching swallows any failure of the deferred; only the wait matters.
    runCatching { activity.oneSignalDecisionDeferred.await() }
    // A cancelled scope (the preloader closing) opens no update screen.
    currentCoroutineContext().ensureActive()
    val force = decision.force
    Log.d("PreLoaderActivity", "openUpdateActivity | apkUrl='" + apkUrl + "'")
    val intent = Intent(activity, UpdateActivity::class.java)
    intent.putExtra("force", force)
    intent.putExtra("apkUrl", apkUrl)
    intent.putExtra("showCloseButton", request.showCloseButton)
    intent.putExtra("showSkipButton", request.showSkipButton)
    intent.putExtra("updateTitle", request.titleText)
    intent.putExtra("updateDescription", request.descriptionText)
    intent.putExtra("primaryButtonText", request.primaryBtnText)
    intent.putExtra("secondaryButtonText", request.secondaryBtnText)
    // The outcome comes back to the activity under updateRequestCode.
    activity.startActivityForResult(intent, activity.updateRequestCode.toInt())
}
