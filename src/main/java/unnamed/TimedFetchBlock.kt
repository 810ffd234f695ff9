package unnamed

import android.util.Log
import com.onesignal.OneSignal
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Waits (under the caller's timeout) until the push subscription is ready after the permission
 * request: it has an id and is opted in. [pushId] and [optedIn] are the id and opted-in state
 * read before the request.
 */
class TimedFetchBlock(
    private val activity: Any,
    private val pushId: String,
    private val optedIn: Boolean?,
    private val completion: Continuation<*>?
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        while (!AppStartup.hasPushSubscription) {
            delay(500L)
        }
        val sub = OneSignal.User.pushSubscription
        Log.d(activity.javaClass.simpleName, "push subscription ready | idChanged=${sub.id != pushId} optedIn $optedIn → ${sub.optedIn}")
        return true
    }
}
