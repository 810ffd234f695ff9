package unnamed

import com.onesignal.OneSignal

/** Push state the app waits on. */
object AppStartup {
    /** True once the push subscription has an id and is opted in. */
    @JvmStatic
    val hasPushSubscription: Boolean
        get() = runCatching {
            val sub = OneSignal.User.pushSubscription
            sub.id.isNotBlank() && sub.optedIn
        }.getOrDefault(false)
}
