package unnamed

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/** DOWNLOAD_COMPLETE on the web screen: passes the finished download's id on. */
class DownloadReceiver(
    private val tag: String,
    private val onComplete: (Long) -> Unit
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        Log.i("DownloadReceiver", "[WEB][$tag][DownloadReceiver][COMPLETE] id=$id")
        onComplete(id)
    }
}
