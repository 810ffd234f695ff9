package unnamed

import android.app.Activity
import android.webkit.WebView
import androidx.viewbinding.ViewBindings
import com.talvovex.app.R

/**
 * Lazy initializer of an activity's view binding; kind picks the layout.
 * 4 = activity_webview, inflated with the activity's inflater (WebViewActivity).
 */
class ActivityBindingInitializer(
    private val activity: Activity,
    private val kind: Byte
) : () -> ActivityWebviewBinding {
    override fun invoke(): ActivityWebviewBinding {
        when (kind.toInt()) {
            4 -> {
                val root = activity.layoutInflater.inflate(R.layout.activity_webview, null, false)
                val webView = ViewBindings.findChildViewById<WebView>(root, R.id.webView)
                    ?: throw NullPointerException(
                        "Missing required view with ID: " + root.resources.getResourceName(R.id.webView)
                    )
                return ActivityWebviewBinding(root, webView)
            }
            else -> throw IllegalStateException("No binding for kind $kind")
        }
    }
}
