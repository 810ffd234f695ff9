/*
 * Starts the update APK download on a tap, unless an install is already running or there is no
 * connection. It locks the three buttons and enqueues the file with DownloadManager. It then keeps
 * the download id, the polling task and the receiver on the activity, registers the receiver for
 * completion broadcasts and posts the task. If a step throws, it unlocks the buttons and shows an
 * install error.
 */
package unnamed;

import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovex.app.views.UpdateActivity;

/**
 * The update screen's Update button: downloads the APK through DownloadManager, showing the
 * progress on the button, and leaves the outcome to DownloadCheckTask and its receiver.
 */
public final class UpdateDownloadClickListener implements View.OnClickListener {

    private final UpdateActivity activity;
    private final TextView btnUpdate;
    private final TextView description;
    private final View btnSkip;
    private final View btnClose;

    public UpdateDownloadClickListener(UpdateActivity activity, TextView btnUpdate, TextView description, View btnSkip, View btnClose) {
        this.activity = activity;
        this.btnUpdate = btnUpdate;
        this.description = description;
        this.btnSkip = btnSkip;
        this.btnClose = btnClose;
    }

    @Override
    public void onClick(View v) {
        // The flag stops a second tap from enqueueing a second download while one is running.
        if (activity.installInProgress) {
            return;
        }
        if (!activity.hasInternet()) {
            Toast.makeText(activity, "No internet connection", Toast.LENGTH_SHORT).show();
            return;
        }
        // This is set before the try so a repeated tap is ignored at once; the catch below clears
        // it again.
        activity.installInProgress = true;
        btnUpdate.setEnabled(false);
        btnSkip.setEnabled(false);
        btnClose.setEnabled(false);
        btnUpdate.setText("Downloading… 0%");
        try {
            // The file name carries the current time in milliseconds, so each attempt gets a
            // distinct name in the app's external Downloads folder.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(activity.apkUrl))
                    .setTitle("App update")
                    .setDescription("Downloading update…")
                    .setMimeType("application/vnd.android.package-archive")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS,
                            "update_" + System.currentTimeMillis() + ".apk");
            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            activity.downloadId = dm.enqueue(request);
            Log.d("UpdateActivity", "Enqueued APK download | downloadId=" + activity.downloadId);

            // The receiver is handed the same task, so the completion broadcast and the polling
            // loop work from one DownloadCheckTask.
            DownloadCheckTask task = new DownloadCheckTask(activity, dm, btnUpdate, description, btnSkip, btnClose);
            DownloadCompleteReceiver receiver = new DownloadCompleteReceiver(activity, task);
            activity.pollRunnable = task;
            activity.downloadReceiver = receiver;
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // The system's download provider sends the broadcast, so the receiver is exported.
            if (Build.VERSION.SDK_INT >= 33) {
                activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                activity.registerReceiver(receiver, filter);
            }
            // The first poll runs later on the activity's handler, after this click returns, not
            // inline.
            activity.handler.post(task);
        } catch (Exception e) {
            Log.e("UpdateActivity", "APK download could not start", e);
            activity.installInProgress = false;
            activity.resetButtons(btnUpdate, btnSkip, btnClose);
            activity.showInstallError();
        }
    }
}
