/*
 * Runs once per process at application start and prepares three things: a persistent install UUID,
 * AppsFlyer attribution and OneSignal. The UUID comes from the private "APP_PREFS" preferences, or
 * is generated and stored when missing or blank. It is then attached to AppsFlyer as additional
 * data before init. Whenever AppsFlyer is skipped, the helper's resultSignal is completed with
 * null, so code awaiting it resumes instead of waiting. OneSignal is initialised only when the
 * configured appId is non-blank.
 */
package com.talvovex.app;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.UUID;

import kotlin.text.StringsKt;

import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.SupervisorKt;

import com.onesignal.OneSignal;

import unnamed.AppsFlyerHelper;
import unnamed.AppsFlyerInitCallback;
import unnamed.AttributionData;
import unnamed.FileNameUtils;

public final class App extends Application {

    public final CoroutineScope appScope;

    public AppsFlyerHelper appsFlyerTracker;

    {
        // A SupervisorJob keeps a failing child coroutine from cancelling the other coroutines in
        // appScope; the IO dispatcher runs them off the main thread.
        Job job = SupervisorKt.SupervisorJob(null);
        this.appScope = CoroutineScopeKt.CoroutineScope(job.plus(Dispatchers.getIO()));
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("APP_PREFS", MODE_PRIVATE);
        String uuid = prefs.getString("install_uuid", null);
        // A stored but blank value is treated the same as a missing one and gets replaced.
        if (uuid == null || StringsKt.isBlank(uuid)) {
            uuid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("install_uuid", uuid);
            // apply() writes asynchronously; the in-memory value is already visible to later reads
            // in this process.
            editor.apply();
        }

        AppsFlyerHelper appsFlyerTracker = new AppsFlyerHelper(this);
        if (!appsFlyerTracker.initialized) {
            String devKeyTrimmed = StringsKt.trim(FileNameUtils.getConfig(this).afDevKey).toString();
            CompletableDeferred<AttributionData> resultSignal = appsFlyerTracker.resultSignal;
            if (StringsKt.isBlank(devKeyTrimmed)) {
                Log.d("AppsFlyerAttribution", "AppsFlyer disabled: dev key is blank");
                if (!resultSignal.isCompleted()) {
                    // The isCompleted check leaves an earlier result in place; null here stands
                    // for "no attribution data".
                    resultSignal.complete(null);
                }
            } else {
                String uuidTrimmed = StringsKt.trim(uuid).toString();
                if (StringsKt.isBlank(uuidTrimmed)) {
                    Log.w("AppsFlyerAttribution", "AppsFlyer init skipped: install uuid is blank");
                    if (!resultSignal.isCompleted()) {
                        resultSignal.complete(null);
                    }
                } else {
                    AppsFlyerInitCallback callback = new AppsFlyerInitCallback(appsFlyerTracker);
                    AppsFlyerLib instance = AppsFlyerLib.getInstance();
                    instance.setDebugLog(false);

                    Log.d("AppsFlyerAttribution", "AppsFlyer: init/start uuid=" + uuidTrimmed);

                    HashMap<String, Object> additionalData = new HashMap<>();
                    additionalData.put("uuid", uuidTrimmed);
                    // The UUID is set as additional data before init, so it is already in place
                    // when the SDK starts.
                    instance.setAdditionalData(additionalData);
                    instance.init(devKeyTrimmed, callback, getApplicationContext());
                    // Marked only after init has been called; both skip branches leave the flag
                    // unset.
                    appsFlyerTracker.initialized = true;
                }
            }
        }

        this.appsFlyerTracker = appsFlyerTracker;
        String appId = StringsKt.trim(FileNameUtils.getConfig(this).appId).toString();
        if (!StringsKt.isBlank(appId)) {
            // A blank appId after trimming leaves OneSignal uninitialised.
            OneSignal.initWithContext(this, appId);
        }
    }
}
