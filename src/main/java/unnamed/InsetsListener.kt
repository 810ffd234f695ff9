package unnamed

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.talvovex.app.views.PreLoaderActivity

/**
 * A listener of several roles; kind picks the role, target is the object the role works for.
 * 6 = remote-config fetch-and-activate succeeded (target: the LambdaDispatcher that applies it).
 * 7 = remote-config fetch failed (target: PreLoaderActivity): logged, then the app goes on with
 *     the values it has, as after a skipped update.
 * 11 = insets of the web screen's root (target: WebViewActivity): padded by the system bars and
 *      the keyboard, so the page is never drawn under them.
 */
class InsetsListener(
    private val target: Any,
    private val kind: Byte
) : OnApplyWindowInsetsListener, OnSuccessListener<Boolean>, OnFailureListener {

    override fun onSuccess(activated: Boolean) {
        (target as LambdaDispatcher).invoke(activated)
    }

    override fun onFailure(e: Exception) {
        val activity = target as PreLoaderActivity
        android.util.Log.e("PreLoaderActivity", "RC fetchAndActivate failed: ${e.message} → proceed", e)
        activity.remoteConfigFetching = false
        activity.fetchConfigAsync(RemoteConfigClient.getInstance(), null)
    }

    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        when (kind.toInt()) {
            11 -> {
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                return insets
            }
            else -> throw IllegalStateException("InsetsListener kind $kind is not an insets listener")
        }
    }
}
