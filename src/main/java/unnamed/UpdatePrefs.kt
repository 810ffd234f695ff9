package unnamed

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/** The update store: saved launch url and the skip record. */
class UpdatePrefs(context: Context) {

    @JvmField
    val prefs: SharedPreferences = context.getSharedPreferences("update_storage", Context.MODE_PRIVATE)

    fun saveUrl(u: String) {
        prefs.edit { putString("saved_url", u) }
    }
}
