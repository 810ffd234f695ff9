package unnamed

import android.app.Application
import kotlinx.coroutines.CompletableDeferred

/** The app's AppsFlyer state: whether the SDK was started and the attribution it delivers. */
class AppsFlyerHelper(@JvmField val app: Application) {
    @JvmField
    var initialized: Boolean = false

    /** Completed once: the conversion data, or null when there is none. */
    @JvmField
    val resultSignal: CompletableDeferred<AttributionData?> = CompletableDeferred()
}
