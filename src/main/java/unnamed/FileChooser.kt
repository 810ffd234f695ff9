package unnamed

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.ValueCallback
import com.talvovex.app.views.WebViewActivity

/**
 * The page's file requests: asks for the photo permission (request 2001) when it is missing,
 * then opens the picker (request 1001). The activity hands the results back to pathCallback.
 */
class FileChooser(val activity: WebViewActivity, val tag: String) {

    var pathCallback: ValueCallback<Array<Uri>>? = null

    /** A new request from the page; an unanswered earlier one is answered with nothing first. */
    fun show(callback: ValueCallback<Array<Uri>>): Boolean {
        pathCallback?.onReceiveValue(null)
        pathCallback = callback
        val permission = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES
        else Manifest.permission.READ_EXTERNAL_STORAGE
        if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            Log.i("FileChooser", "[WEB][$tag][FileChooser][PERMISSION] request $permission")
            activity.requestPermissions(arrayOf(permission), 2001)
            return true
        }
        openChooser()
        return true
    }

    fun openChooser() {
        val pick = Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("image/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        try {
            Log.i("FileChooser", "[WEB][$tag][FileChooser][OPEN] picker")
            activity.startActivityForResult(Intent.createChooser(pick, "Select file"), 1001)
        } catch (e: ActivityNotFoundException) {
            ValueKind.logError(tag, "FileChooser", "ERROR", "no picker: ${e.message}", e)
            pathCallback?.onReceiveValue(null)
            pathCallback = null
        }
    }
}
