package unnamed

import android.util.Log

/** Holds the update store for the update decision and logs its steps. */
class UpdateManager(@JvmField val updatePrefs: UpdatePrefs) {

    companion object {
        @JvmStatic
        fun log(msg: String) {
            Log.d("UpdateManager", msg)
        }
    }
}
