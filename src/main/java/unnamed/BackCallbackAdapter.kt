package unnamed

import android.window.BackEvent
import androidx.activity.OnBackPressedDispatcher

/**
 * Predictive-back progress events of the dispatcher's API 34 callback; variant picks the event.
 * 0 = back started: the last enabled callback becomes the one in progress.
 * 1 = back progressed: callbacks have no progress hook, so this only keeps a callback in progress.
 */
class BackCallbackAdapter(
    private val dispatcher: OnBackPressedDispatcher,
    private val variant: Byte
) : (BackEvent) -> Unit {
    override fun invoke(event: BackEvent) {
        when (variant.toInt()) {
            0 -> dispatcher.inProgressCallback = lastEnabled()
            1 -> if (dispatcher.inProgressCallback == null) dispatcher.inProgressCallback = lastEnabled()
            else -> throw IllegalStateException("Unknown back event variant $variant")
        }
    }

    private fun lastEnabled(): OnBackPressedCallback? = dispatcher.onBackPressedCallbacks.lastOrNull { it.enabled }
}
