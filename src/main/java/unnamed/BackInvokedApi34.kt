package unnamed

import android.window.BackEvent
import android.window.OnBackAnimationCallback
import android.window.OnBackInvokedCallback

/** API 34 back callback that also reports the predictive-back animation events. */
object BackInvokedApi34 {
    fun createCallback(
        started: (BackEvent) -> Unit,
        progressed: (BackEvent) -> Unit,
        invoked: () -> Unit,
        cancelled: () -> Unit
    ): OnBackInvokedCallback = object : OnBackAnimationCallback {
        override fun onBackStarted(backEvent: BackEvent) = started(backEvent)
        override fun onBackProgressed(backEvent: BackEvent) = progressed(backEvent)
        override fun onBackInvoked() = invoked()
        override fun onBackCancelled() = cancelled()
    }
}
