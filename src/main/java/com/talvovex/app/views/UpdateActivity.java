/*
 * Screen that offers an APK update, configured entirely from intent extras: title, description,
 * button labels, which buttons show, and a force flag. The force flag hides skip and close and
 * adds a back callback. The update button gets an UpdateDownloadClickListener. pollRunnable and
 * downloadReceiver are stopped and unregistered in onDestroy. installApk streams the APK into a
 * PackageInstaller session, whose result goes to InstallResultReceiver, and falls back to an
 * ACTION_VIEW installer intent. onResume retries the install once the user has allowed this app to
 * install packages. queryDownloadStatus reads one DownloadManager row into a DownloadStatus.
 */
package com.talvovex.app.views;

import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovex.app.R;
import com.talvovex.app.common.InstallResultReceiver;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.WeakHashMap;

import kotlin.text.StringsKt;

import unnamed.BaseActivity;
import unnamed.ButtonClickListener;
import unnamed.BlockBackCallback;
import unnamed.DownloadCheckTask;
import unnamed.DownloadCompleteReceiver;
import unnamed.DownloadStatus;
import unnamed.EdgeToEdgeHelper;
import unnamed.ErrorThrower;
import kotlin.io.CloseableKt;
import unnamed.UpdateDownloadClickListener;
import kotlin.io.ByteStreamsKt;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

public final class UpdateActivity extends BaseActivity {

    public boolean forceUpdate;
    public String apkUrl = "";
    public long downloadId = -1L;

    /**
     * Bound to the main looper, so posted tasks such as pollRunnable run on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public DownloadCheckTask pollRunnable;
    public boolean installInProgress;
    /**
     * Set while waiting for the user to grant install-unknown-apps access; onResume checks it
     * together with apkUri.
     */
    public boolean awaitingInstallPermission;
    public DownloadCompleteReceiver downloadReceiver;
    public Uri apkUri;
    /**
     * Kept as a field so resetButtons can restore the update button's text after a failed attempt.
     */
    public String primaryButtonLabel = "Update";

    public String secondaryButtonLabel = "Skip";

    /**
     * Re-enables all three buttons and restores the update label, leaving the screen ready for
     * another attempt.
     */
    public final void resetButtons(TextView btnUpdate, View btnSkip, View btnClose) {
        btnUpdate.setEnabled(true);
        btnSkip.setEnabled(true);
        btnClose.setEnabled(true);
        btnUpdate.setText(this.primaryButtonLabel);
    }

    public final void showInstallError() {
        Toast.makeText(this.getApplicationContext(),
                        "❌ Update failed. The app was not updated. Please try again.", Toast.LENGTH_LONG)
                .show();
    }

    public final boolean hasInternet() {
        try {
            ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = cm.getActiveNetwork();
            if (network == null) {
                return false;
            } else {
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                if (caps == null) {
                    return false;
                } else {
                    // Both capabilities are required, so a network that is connected but not
                    // validated, for example behind a captive portal, counts as offline.
                    return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                }
            }
        } catch (Exception e) {
            Log.e("UpdateActivity", "hasInternet() error", e);
            return false;
        }
    }

    public final void installApk(Uri apkUri) {
        EdgeToEdgeHelper.enable(this);

        try {
            // PackageInstaller is the primary install method
            Log.d("UpdateActivity", "Launching PackageInstaller | uri=" + apkUri);

            PackageInstaller installer = this.getPackageManager().getPackageInstaller();
            // A full-install session replaces the whole package with the APK written below.
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            int sessionId = installer.createSession(params);
            PackageInstaller.Session session = installer.openSession(sessionId);

            InputStream input = this.getContentResolver().openInputStream(apkUri);

            try {
                if (input == null) {
                    throw new IllegalArgumentException("Unable to open APK stream");
                }
                // Offset 0 and length -1 write one entry named "app_update" whose size is not
                // known in advance.
                OutputStream output = session.openWrite("app_update", 0L, -1L);

                try {
                    // Copies through an 8192-byte buffer; fsync then makes sure the written bytes
                    // are persisted before the session is committed.
                    ByteStreamsKt.copyTo(input, output, 8192);
                    session.fsync(output);
                } catch (Throwable copyError) {
                    // The output is closed with the copy error attached and the error is rethrown,
                    // so the outer handler below still runs.
                    CloseableKt.closeFinally(output, copyError);
                    throw copyError;
                }

                output.close();
            } catch (Throwable streamError) {
                CloseableKt.closeFinally(input, streamError);
                // Abandoning the session stops a half-written session from lingering; the error
                // then reaches the outer catch and the fallback path.
                session.abandon();
                throw streamError;
            }
            input.close();

            // The session id is the request code, so each session gets its own PendingIntent
            // instead of replacing another's extras.
            PendingIntent callback = PendingIntent.getBroadcast(
                    this,
                    sessionId,
                    new Intent(this, InstallResultReceiver.class),
                    // Update current and mutable, so the installer can add its status extras.
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
            );

            session.commit(callback.getIntentSender());
            session.close();

            Log.d("UpdateActivity", "PackageInstaller commit sent | sessionId=" + sessionId);

            // The result arrives later in InstallResultReceiver, so this task's activities are
            // closed right after the commit is sent.
            this.finishAffinity();

        } catch (Exception exInstaller) {
            Log.e("UpdateActivity", "PackageInstaller failed → fallback ACTION_VIEW", exInstaller);

            EdgeToEdgeHelper.enable(this);

            try {
                Log.d("UpdateActivity", "Fallback install | uri=" + apkUri);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // The read grant is given to the com.android.packageinstaller package by name as
                // well as through the intent flag.
                this.grantUriPermission("com.android.packageinstaller", apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                this.startActivity(intent);

                this.finishAffinity();

            } catch (Exception fallback) {

                Log.e("UpdateActivity", "Failed to launch installer", fallback);

                ((TextView) this.findViewById(R.id.description))
                        .setText("Error starting installation. Open file from Downloads.");

                this.showInstallError();

                TextView btnUpdate = this.findViewById(R.id.btnUpdate);
                View btnSkip = this.findViewById(R.id.btnSkip);
                View btnClose = this.findViewById(R.id.btnClose);

                this.resetButtons(btnUpdate, btnSkip, btnClose);
                // Clearing the flag together with the button reset lets the user start again from
                // the update button.
                this.installInProgress = false;
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_update);
        View rootView = this.findViewById(R.id.root);
        ViewCompat.requestApplyInsets(rootView);
        Window window = this.getWindow();
        // API 30 and later use setDecorFitsSystemWindows(false) to lay out behind the system bars;
        // older releases set the equivalent layout flags on the decor view.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowCompat.setDecorFitsSystemWindows(window, false);
        } else {
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        ViewCompat.setOnApplyWindowInsetsListener(this.findViewById(R.id.root), new ErrorThrower());
        this.forceUpdate = this.getIntent().getBooleanExtra("force", false);
        String apkUrl = this.getIntent().getStringExtra("apkUrl");
        if (apkUrl == null) {
            apkUrl = "";
        }

        boolean showCloseButton = this.getIntent().getBooleanExtra("showCloseButton", true);
        boolean showSkipButton = this.getIntent().getBooleanExtra("showSkipButton", true);
        String updateTitle = this.getIntent().getStringExtra("updateTitle");
        if (updateTitle == null) {
            updateTitle = "";
        }

        String updateDescription = this.getIntent().getStringExtra("updateDescription");
        if (updateDescription == null) {
            updateDescription = "";
        }

        this.primaryButtonLabel = this.getIntent().getStringExtra("primaryButtonText");
        // A missing or blank primary label falls back to "Update".
        if (this.primaryButtonLabel == null || StringsKt.isBlank(this.primaryButtonLabel)) {
            this.primaryButtonLabel = "Update";
        }

        this.secondaryButtonLabel = this.getIntent().getStringExtra("secondaryButtonText");
        // Only null falls back to "Skip"; a blank label is stored as is, and the check below then
        // leaves the layout's own text in place.
        if (this.secondaryButtonLabel == null) {
            this.secondaryButtonLabel = "Skip";
        }

        this.apkUrl = apkUrl;
        Log.d("UpdateActivity", "onCreate | force=" + this.forceUpdate + " apkUrl='" + this.apkUrl + "'");
        TextView title = this.findViewById(R.id.title);
        TextView description = this.findViewById(R.id.description);
        TextView btnUpdate = this.findViewById(R.id.btnUpdate);
        View btnSkip = this.findViewById(R.id.btnSkip);
        View btnClose = this.findViewById(R.id.btnClose);
        View btnChat = this.findViewById(R.id.btnChat);
        View btnTelegram = this.findViewById(R.id.btnTelegram);
        if (!StringsKt.isBlank(updateTitle)) {
            title.setText(updateTitle);
        }

        if (!StringsKt.isBlank(updateDescription)) {
            description.setText(updateDescription);
        }

        if (!StringsKt.isBlank(this.primaryButtonLabel)) {
            btnUpdate.setText(this.primaryButtonLabel);
        }

        // The skip button is a container whose first child holds its label
        ViewGroup skipGroup = btnSkip instanceof ViewGroup ? (ViewGroup) btnSkip : null;
        View skipChild = skipGroup != null ? skipGroup.getChildAt(0) : null;
        TextView skipTextView = skipChild instanceof TextView ? (TextView) skipChild : null;
        if (!StringsKt.isBlank(this.secondaryButtonLabel) && skipTextView != null) {
            skipTextView.setText(this.secondaryButtonLabel);
        }

        // Force mode hides both buttons whatever the show flags say; for example force=false with
        // showSkipButton=false hides only skip.
        btnSkip.setVisibility(!this.forceUpdate && showSkipButton ? View.VISIBLE : View.GONE);
        btnClose.setVisibility(!this.forceUpdate && showCloseButton ? View.VISIBLE : View.GONE);
        btnTelegram.setOnClickListener(new ButtonClickListener(this, (byte) 0));
        btnChat.setOnClickListener(new ButtonClickListener(this, (byte) 1));
        btnUpdate.setOnClickListener(new UpdateDownloadClickListener(this, btnUpdate, description, btnSkip, btnClose));
        btnSkip.setOnClickListener(new ButtonClickListener(this, (byte) 2));
        btnClose.setOnClickListener(new ButtonClickListener(this, (byte) 3));
        if (this.forceUpdate) {
            // Registered with this activity as lifecycle owner, so the callback is on the
            // dispatcher's stack only while the activity is started.
            this.getOnBackPressedDispatcher().addCallback(this, new BlockBackCallback(true));
        }
    }

    @Override
    public final void onDestroy() {
        DownloadCheckTask task = this.pollRunnable;
        if (task != null) {
            // Pending poll tasks are removed from the main-thread handler so they cannot run
            // against a destroyed activity.
            this.handler.removeCallbacks(task);
        }

        this.pollRunnable = null;
        DownloadCompleteReceiver receiver = this.downloadReceiver;
        if (receiver != null) {
            try {
                // unregisterReceiver throws when the receiver is not registered; that failure is
                // ignored so destruction always continues.
                this.unregisterReceiver(receiver);
            } catch (Exception e) {
            }
        }

        this.downloadReceiver = null;
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        EdgeToEdgeHelper.enable(this);
        if (!this.awaitingInstallPermission || this.apkUri == null) {
            return;
        }

        // The flag is cleared before installing so a later resume cannot start a second install;
        // while access is still denied the flag stays set and the next resume checks again.
        if (this.getPackageManager().canRequestPackageInstalls()) {
            Log.d("UpdateActivity", "Permission granted → launching install");
            this.awaitingInstallPermission = false;
            this.installApk(this.apkUri);
        }
    }

    public static DownloadStatus queryDownloadStatus(DownloadManager dm, long downloadId, String apkUrl) {
        try {
            // Filters on the single id, so at most one row is read.
            Cursor cursor = dm.query((new DownloadManager.Query()).setFilterById(new long[]{downloadId}));
            if (cursor == null) {
                return new DownloadStatus(null, null, null, null, null);
            } else {
                DownloadStatus result;
                try {
                    if (!cursor.moveToFirst()) {
                        Log.e("UpdateActivity", "DownloadDebug: empty cursor | id=" + downloadId + " fileName=" + apkUrl);
                        // No row for this id yields a status with every field null, the same value
                        // returned when the query itself fails.
                        return new DownloadStatus(null, null, null, null, null);
                    }

                    int statusIdx = cursor.getColumnIndex("status");
                    // Each column is looked up by name; a missing column gives index -1 and leaves
                    // that field null instead of throwing.
                    Integer status = statusIdx >= 0 ? cursor.getInt(statusIdx) : null;
                    int reasonIdx = cursor.getColumnIndex("reason");
                    Integer reason = reasonIdx >= 0 ? cursor.getInt(reasonIdx) : null;
                    int bytesIdx = cursor.getColumnIndex("bytes_so_far");
                    Long bytes = bytesIdx >= 0 ? cursor.getLong(bytesIdx) : null;
                    int totalIdx = cursor.getColumnIndex("total_size");
                    Long total = totalIdx >= 0 ? cursor.getLong(totalIdx) : null;
                    int localUriIdx = cursor.getColumnIndex("local_uri");
                    String localUri = localUriIdx >= 0 ? cursor.getString(localUriIdx) : null;
                    Log.d("UpdateActivity", "DownloadDebug | id=" + downloadId + " fileName=" + apkUrl + " status=" + status + " reason=" + reason + " bytes=" + bytes + " total=" + total + " localUri=" + localUri);
                    result = new DownloadStatus(status, reason, bytes, total, localUri);
                } finally {
                    try {
                        // Closing happens in finally on both the early return and the normal path;
                        // a failing close is ignored so it cannot replace the result.
                        cursor.close();
                    } catch (Exception e) {
                    }

                }

                return result;
            }
        } catch (Exception e) {
            Log.e("UpdateActivity", "DownloadDebug query failed | id=" + downloadId + " fileName=" + apkUrl, e);
            return new DownloadStatus(null, null, null, null, null);
        }
    }

    public static final int DEFAULT_FLAG = 0;

}
