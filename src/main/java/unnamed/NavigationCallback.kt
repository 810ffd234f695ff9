package unnamed

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView

/**
 * A callback on the web screen's WebView; kind picks the role.
 * 8 = print: the page goes to the system print dialog, named after its title.
 */
class NavigationCallback(private val kind: Byte) : (WebView) -> Unit {
    override fun invoke(view: WebView) {
        when (kind.toInt()) {
            8 -> {
                val jobName = view.title?.takeIf { it.isNotBlank() } ?: "Document"
                val printManager = view.context.getSystemService(Context.PRINT_SERVICE) as PrintManager
                printManager.print(jobName, view.createPrintDocumentAdapter(jobName), PrintAttributes.Builder().build())
            }
            else -> throw IllegalStateException("NavigationCallback kind $kind")
        }
    }
}
