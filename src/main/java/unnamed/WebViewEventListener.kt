package unnamed

import android.net.Uri
import android.webkit.ValueCallback
import com.talvovex.app.views.WebViewActivity

/**
 * The WebView's chrome events handed back to the screen; kind picks the role.
 * 1 = a file request of the page (target: WebViewActivity), answered through its FileChooser.
 */
class WebViewEventListener(
    private val target: Any,
    private val kind: Byte
) : (ValueCallback<Array<Uri>>) -> Boolean {
    override fun invoke(callback: ValueCallback<Array<Uri>>): Boolean {
        when (kind.toInt()) {
            1 -> return (target as WebViewActivity).fileChooser.show(callback)
            else -> throw IllegalStateException("WebViewEventListener kind $kind")
        }
    }
}
