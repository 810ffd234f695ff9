package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import com.onesignal.OneSignal
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/** Binds the current push subscription to the app's per-device
    external id and reports the installed stage once per id. */
class PushRegistration(
    val context: Context,
    val prefs: SharedPreferences
) {

    /** Logs in with the external id. Skipped when the same id
        was already set for this install. */
    fun setExternalId(id: String) {
        if (prefs.getString(KEY_EXTERNAL_ID, null) == id) return

        try {
            OneSignal.login(id)
            // The id is stored only after login succeeds, so a failed login is tried again on the
            // next call.
            prefs.edit { putString(KEY_EXTERNAL_ID, id) }
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to set external id", e)
        }
    }

    /** Waits for the push subscription to become ready, then binds
        the external id and sends the installed tag. */
    suspend fun registerPushSubscription(id: String) {
        setExternalId(id)

        if (prefs.getString(KEY_PUSH_READY, null) == id) {
            addInstalledTag(id)
            return
        }

        // Stays set if the wait gives up, since only success removes it.
        prefs.edit { putString(KEY_PUSH_PENDING, id) }
        delay(START_DELAY_MS)

        // Worst case waits 2.5 s, then 20 s, then three rounds of a 10 s pause plus a 15 s wait,
        // giving up after 97.5 s.
        val ready = awaitPushReady(FIRST_WAIT_MS, POLL_INTERVAL_MS) || run {
            var retryReady = false
            repeat(RETRY_COUNT) {
                delay(RETRY_DELAY_MS)
                if (awaitPushReady(RETRY_WAIT_MS, POLL_INTERVAL_MS)) {
                    retryReady = true
                    // Leaves the whole run block with true, skipping the remaining retries.
                    return@run retryReady
                }
            }
            retryReady
        }

        if (!ready) {
            Log.w(TAG, "Push subscription is not ready after retries")
            return
        }

        // Repeated because the first login may have failed before the subscription was ready; it
        // does nothing once the id is stored.
        setExternalId(id)
        addInstalledTag(id)
        prefs.edit {
            putString(KEY_PUSH_READY, id)
            remove(KEY_PUSH_PENDING)
        }
    }

    fun addInstalledTag(id: String) {
        if (prefs.getString(KEY_INSTALLED_TAG, null) == id) return

        try {
            OneSignal.User.addTag("stage", "installed")
            prefs.edit { putString(KEY_INSTALLED_TAG, id) }
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to set installed tag", e)
        }
    }

    /** Polls until the push subscription is ready; false when the timeout runs out. */
    suspend fun awaitPushReady(timeoutMs: Long, intervalMs: Long): Boolean =
        withTimeoutOrNull(timeoutMs) {
            // Returns true at once when already ready, otherwise checks every intervalMs.
            while (!AppStartup.hasPushSubscription) {
                delay(intervalMs)
            }
            true
        } ?: false

    private companion object {
        const val TAG = "PushRegistration"
        const val START_DELAY_MS = 2500L
        const val FIRST_WAIT_MS = 20_000L
        const val RETRY_COUNT = 3
        const val RETRY_DELAY_MS = 10_000L
        const val RETRY_WAIT_MS = 15_000L
        const val POLL_INTERVAL_MS = 500L
        const val KEY_EXTERNAL_ID = "external_id_uuid"
        const val KEY_PUSH_PENDING = "push_pending_uuid"
        const val KEY_PUSH_READY = "push_ready_uuid"
        const val KEY_INSTALLED_TAG = "installed_tag_uuid"
    }
}
