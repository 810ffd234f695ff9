/*
 * For the preloader activity, logs the OneSignal user in with an install id, asks for notification
 * permission when it is not yet held, and completes oneSignalDecisionDeferred with a Boolean
 * decision. InstallUuidTask is the suspend block that starts oneSignalFlow for its uuid. Each exit
 * of oneSignalFlow completes the deferred only if it is still open, so the first value set wins.
 */
package unnamed

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.onesignal.OneSignal
import com.talvovex.app.views.PreLoaderActivity
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

// Runs the handler directly on the runner's current value.
suspend fun runPrintFlow (
    runner: PooledConnection,
    handler: Function1<Any?, Any?>,
    flowHolder: Any?,
    flag: Boolean
): Any? {

    // Throws ClassCastException when the runner is any other PooledConnection implementation.
    return handler.invoke((runner as PooledConnectionImpl).preparer)
}

    /**
     * Below API 33 this returns false, so oneSignalFlow always goes on to the OneSignal permission
     * request there.
     */
    private fun PreLoaderActivity.hasPostNotifGranted(): Boolean {
    if (Build.VERSION.SDK_INT >= 33) {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    return false
}



// --- OneSignal login and push permission, then completes the pending decision ---
private suspend fun PreLoaderActivity.oneSignalFlow(externalId: String) {
    try {
        // With a blank app id no SDK call is made and the decision resolves to true.
        if (FileNameUtils.getConfig(this).appId.isBlank()) {
            Log.w("PreLoaderActivity", "OneSignal skipped: ONESIGNAL_APP_ID is blank")
            if (!oneSignalDecisionDeferred.isCompleted) oneSignalDecisionDeferred.complete(true)
            return
        }

        // A failed login is swallowed so the permission step still runs.
        runCatching { OneSignal.login(externalId) }
        Log.d("PreLoaderActivity", "OneSignal.login(external_id) before push registration")

        // Both values are read before any prompt and handed to awaitWithTimeout; a null id becomes
        // an empty string.
        val pushId                       = runCatching { OneSignal.User.pushSubscription.id }.getOrNull()
        val optedIn                      = runCatching { OneSignal.User.pushSubscription.optedIn }.getOrNull()

        // Stays true unless a permission request actually returned true.
        var decision = true
        val permissionGranted = hasPostNotifGranted()
        var requested = false
        if (!permissionGranted) {
            // An exception or null result counts as not requested.
            requested = runCatching {
                OneSignal.Notifications.requestPermission(false)
            }.getOrNull() ?: false
        }
        if (requested)
            // Waits at most 20,000 ms, that is 20 seconds.
            decision = awaitWithTimeout(timeoutMillis = 20_000L,
                pushId = pushId.orEmpty(),
                optedIn = optedIn)

        if (!oneSignalDecisionDeferred.isCompleted) oneSignalDecisionDeferred.complete(decision)
        // Runs only after the deferred is resolved.
        recordInstalledTag(externalId)
        Log.d("PreLoaderActivity", "OneSignal flow complete (or timed out safely).")
    } catch (t: Throwable) {
        Log.e("PreLoaderActivity", "OneSignal flow failed: ${t.message}", t)
        // Any failure also resolves to true; a cancellation then goes on cancelling.
        if (!oneSignalDecisionDeferred.isCompleted) oneSignalDecisionDeferred.complete(true)
        if (t is CancellationException) throw t
    }
}

/** The preloader's push start-up: runs the OneSignal flow for the install uuid [uuid]. */
class InstallUuidTask(
    private val activity: PreLoaderActivity,
    private val uuid: String,
    private val completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.oneSignalFlow(uuid)
    }
}
