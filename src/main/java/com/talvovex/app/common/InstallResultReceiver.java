/*
 * Receives the status broadcast that a PackageInstaller session commit sends through the
 * PendingIntent built in UpdateActivity.installApk. A pending user action launches the system
 * confirmation screen. Success sets the "package_replaced" flag in the "update_storage"
 * preferences. Every other status is logged as a failure together with the installer's message.
 */
package com.talvovex.app.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;


public final class InstallResultReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // A broadcast without a status extra defaults to STATUS_FAILURE and ends up in the failure
        // branch.
        int status = intent.getIntExtra("android.content.pm.extra.STATUS",
                PackageInstaller.STATUS_FAILURE);

        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                Intent confirmIntent;
                // API 33 and later use the typed getParcelableExtra overload; older releases use
                // the untyped one with the same key.
                if (Build.VERSION.SDK_INT >= 33) {
                    confirmIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                } else {
                    confirmIntent = intent.getParcelableExtra("android.intent.extra.INTENT");
                }
                if (confirmIntent != null) {
                    // The receiver's context is not an activity, so the confirmation screen needs
                    // its own task.
                    confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(confirmIntent);
                break;

            case PackageInstaller.STATUS_SUCCESS:
                Log.d("InstallResultReceiver", "APK installed successfully → markPackageReplaced");
                Context appContext = context.getApplicationContext();
                SharedPreferences prefs = appContext.getSharedPreferences("update_storage", Context.MODE_PRIVATE);
                // commit() writes synchronously, so the flag is on disk before onReceive returns.
                prefs.edit().putBoolean("package_replaced", true).commit();
                break;

            default:
                String msg = intent.getStringExtra("android.content.pm.extra.STATUS_MESSAGE");
                Log.e("InstallResultReceiver", "APK install failed: " + msg);
                break;
        }
    }
}
