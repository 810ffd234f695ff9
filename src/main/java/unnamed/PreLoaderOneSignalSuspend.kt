package unnamed

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.talvovex.app.views.PreLoaderActivity

// Runs the handler directly on the runner's current value.
suspend fun runPrintFlow (
    runner: ScopeRunner,
    handler: PrintHandler,
    flowHolder: FlowHolder,
    flag: Boolean
): Any? {

    // Throws ClassCastException when the runner is any other ScopeRunner implementation.
    return handler.invoke((runner as DefaultScopeRunner).current())
}

    private fun PreLoaderActivity.hasPostNotifGranted(): Boolean {
    // Below API 33 this always returns false.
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
        if (ONESIGNAL_APP_ID.isBlank()) {
            Log.w("PreLoaderActivity", "OneSignal skipped: ONESIGNAL_APP_ID is blank")
            // Every exit completes the pending decision with a value, so code awaiting it is not
            // left suspended.
            if (!oneSignalDecisionDeferred.isCompleted) oneSignalDecisionDeferred.complete(true)
            return
        }

        // A failed login is ignored and the flow continues.
        runCatching { OneSignalSdk.instance().login(externalId) }
        Log.d("PreLoaderActivity", "OneSignal.login(external_id) before push registration")

        // Read before any permission request; null when the SDK call throws.
        val pushId                       = runCatching { OneSignalSdk.user().pushSubscription.id }.getOrNull()
        val optedIn                      = runCatching { OneSignalSdk.user().pushSubscription.optedIn }.getOrNull()

        var decision = true
        val permissionGranted = hasPostNotifGranted()
        var requested = false
        if (permissionGranted) {
            requested = runCatching {
                OneSignalSdk.instance().notifications.requestPermission(false)
            }.getOrNull() ?: false
        }
        // Without a request, the decision stays true; with one, it waits up to 20 seconds.
        if (requested)
            decision = awaitWithTimeout(timeoutMs = 20_000L,
                pushSubscriptionId = pushId,
                optedIn = optedIn)

        if (!oneSignalDecisionDeferred.isCompleted) oneSignalDecisionDeferred.complete(decision)
        recordInstalledTag(externalId)
        Log.d("PreLoaderActivity", "OneSignal flow complete (or timed out safely).")
    } catch (t: Throwable) {
        Log.e("PreLoaderActivity", "OneSignal flow failed: ${t.message}", t)
        // Any failure also resolves to true.
        if (!oneSignalDecisionDeferred.isCompleted) oneSignalDecisionDeferred.complete(true)
    }
}
