package unnamed

import android.content.Context
import android.content.Intent
import android.util.Log
import android.webkit.WebView

/** Opens an intent:// link: its app when one resolves, else its browser_fallback_url in the view. */
object IntentLauncher {
    fun open(url: String, view: WebView, context: Context) {
        try {
            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            // Dropping the explicit component and selector means resolution goes by action, data
            // and the browsable category alone, not by a class the page named.
            intent.component = null
            intent.selector = null
            if (intent.resolveActivity(context.packageManager) != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                return
            }
            val fallback = intent.getStringExtra("browser_fallback_url")
            if (fallback != null) {
                view.loadUrl(fallback)
            } else {
                Log.w("IntentLauncher", "no app and no fallback for $url")
            }
        } catch (e: Exception) {
            Log.e("IntentLauncher", "cannot open $url", e)
        }
    }
}
