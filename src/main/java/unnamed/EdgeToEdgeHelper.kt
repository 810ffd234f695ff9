package unnamed

import android.app.Activity
import androidx.core.view.WindowCompat

/** Window set-up of the app's screens. */
object EdgeToEdgeHelper {
    /** Lets the content draw behind the system bars; the screens pad themselves by the insets. */
    @JvmStatic
    fun enable(activity: Activity) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
    }
}
