package unnamed;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvovex.app.views.UpdateActivity;

/** DOWNLOAD_COMPLETE for the update's download id: checks the download's outcome at once. */
public final class DownloadCompleteReceiver extends BroadcastReceiver {

    private final UpdateActivity activity;
    private final DownloadCheckTask task;

    public DownloadCompleteReceiver(UpdateActivity activity, DownloadCheckTask task) {
        this.activity = activity;
        this.task = task;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
        if (id != activity.downloadId) {
            return;
        }
        task.run();
    }
}
