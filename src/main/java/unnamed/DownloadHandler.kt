package unnamed

import android.content.Context
import android.media.MediaScannerConnection
import android.os.Environment
import android.util.Base64
import android.util.Log
import android.widget.Toast
import com.talvovex.app.views.WebViewActivity
import java.io.File
import java.io.FileOutputStream

/** Saves what the web screen downloads into the public Downloads folder. */
class DownloadHandler(val activity: WebViewActivity, val sessionId: String) {

    /** A data URL: the Base64 payload after the comma is written to Downloads. */
    fun handleDataUrl(url: String) {
        val base64 = url.substringAfter(",")
        try {
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            val fileName = uniqueFileName(activity, "qr_code.png")
            val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName)
            FileOutputStream(file).use { it.write(bytes) }
            Log.i(
                "DownloadHandler",
                "[WEB][$sessionId][DownloadHandler][SAVE_BASE64] saved=${file.absolutePath} bytes=${bytes.size}"
            )
            onFileSaved(file)
        } catch (e: Exception) {
            ValueKind.logError(sessionId, "DownloadHandler", "ERROR", "saveBase64Image failed: ${e.message}", e)
        }
    }

    /** Makes a saved file visible to other apps and tells the user where it is. */
    fun onFileSaved(file: File) {
        MediaScannerConnection.scanFile(activity, arrayOf(file.absolutePath), null, null)
        ValueKind.logInfo(sessionId, "DownloadHandler", "SAVED", file.absolutePath)
        Toast.makeText(activity, "Saved to Downloads: " + file.name, Toast.LENGTH_SHORT).show()
    }
}

/** fileName, or fileName with "_1", "_2"... before its extension, whichever is not yet in Downloads. */
fun uniqueFileName(context: Context, fileName: String): String {
    val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    val base = fileName.substringBeforeLast('.')
    val ext = fileName.substringAfterLast('.', "")
    var candidate = fileName
    var n = 1
    while (File(dir, candidate).exists()) {
        candidate = if (ext.isEmpty()) "${base}_$n" else "${base}_$n.$ext"
        n++
    }
    return candidate
}
