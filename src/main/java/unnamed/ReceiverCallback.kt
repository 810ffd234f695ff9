package unnamed

import android.app.DownloadManager
import android.content.Context
import android.widget.Toast
import com.talvovex.app.views.UpdateActivity
import com.talvovex.app.views.WebViewActivity

/**
 * What a screen does when a broadcast it listens to arrives; kind picks the role.
 * 4 = a download of the web screen finished (argument: download id): tells the user its outcome.
 */
class ReceiverCallback(
    private val target: Any,
    private val kind: Byte
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        when (kind.toInt()) {
            4 -> {
                val activity = target as WebViewActivity
                val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                val ok = UpdateActivity.queryDownloadStatus(dm, id, "web download $id").status == DownloadManager.STATUS_SUCCESSFUL
                Toast.makeText(activity, if (ok) "Download complete" else "Download failed", Toast.LENGTH_SHORT).show()
            }
            else -> throw IllegalStateException("ReceiverCallback kind $kind")
        }
    }
}
