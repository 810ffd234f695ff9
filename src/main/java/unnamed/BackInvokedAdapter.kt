package unnamed

import androidx.activity.OnBackPressedDispatcher

/**
 * Back-invoked events of the dispatcher's platform callback; variant picks the event.
 * 0 = back invoked (API 34), 1 = back cancelled (API 34), 2 = back invoked (API 33).
 */
class BackInvokedAdapter(
    private val dispatcher: OnBackPressedDispatcher,
    private val variant: Byte
) : () -> Unit {
    override fun invoke() {
        when (variant.toInt()) {
            0, 2 -> dispatcher.onBackPressed()
            1 -> dispatcher.inProgressCallback = null
            else -> throw IllegalStateException("Unknown back invoked variant $variant")
        }
    }
}
