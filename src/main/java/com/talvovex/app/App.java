package com.talvovex.app;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.UUID;

import kotlin.Pair;
import kotlin.coroutines.e;
import kotlin.text.StringsKt;

import unnamed.AppsFlyerHelper;
import unnamed.AppsFlyerInitCallback;
import unnamed.CoroutineContextHolder;
import unnamed.CoroutineLauncher;
import unnamed.CoroutineScope;
import unnamed.DefaultDispatcher;
import unnamed.FileNameUtils;
import unnamed.MainDispatcherHolder;
import unnamed.MapBuilder;
import unnamed.MapCapacity;
import unnamed.ResultSignal;
import unnamed.ResultUtils;
import unnamed.ScopeContext;
import unnamed.SdkProvider;

public final class App extends Application {

    public final CoroutineScope appScope;

    public AppsFlyerHelper appsFlyerTracker;

    {
        ScopeContext job = ResultUtils.createContext();
        CoroutineContextHolder mainDispatcher = MainDispatcherHolder.dispatcher;
        this.appScope = CoroutineLauncher.createScope(e.c(job, DefaultDispatcher.current.dispatcher));
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("APP_PREFS", MODE_PRIVATE);
        String uuid = prefs.getString("install_uuid", null);
        if (uuid == null || StringsKt.isBlank(uuid)) {
            uuid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("install_uuid", uuid);
            editor.apply();
        }

        AppsFlyerHelper appsFlyerTracker = new AppsFlyerHelper(this);
        if (!appsFlyerTracker.initialized) {
            String devKeyTrimmed = StringsKt.trim("YOUR_APPSFLYER_DEV_KEY").toString();
            ResultSignal resultSignal = appsFlyerTracker.resultSignal;
            if (StringsKt.isBlank(devKeyTrimmed)) {
                Log.d("AppsFlyerAttribution", "AppsFlyer disabled: dev key is blank");
                if (!resultSignal.hasResult()) {
                    resultSignal.setResult(null);
                }
            } else {
                String uuidTrimmed = StringsKt.trim(uuid).toString();
                if (StringsKt.isBlank(uuidTrimmed)) {
                    Log.w("AppsFlyerAttribution", "AppsFlyer init skipped: install uuid is blank");
                    if (!resultSignal.hasResult()) {
                        resultSignal.setResult(null);
                    }
                } else {
                    AppsFlyerInitCallback callback = new AppsFlyerInitCallback(appsFlyerTracker);
                    AppsFlyerLib instance = AppsFlyerLib.getInstance();
                    instance.setDebugLog(false);

                    Log.d("AppsFlyerAttribution", "AppsFlyer: init/start uuid=" + uuidTrimmed);

                    HashMap<String, Object> additionalData = new HashMap<>(MapCapacity.capacity(1));
                    MapBuilder.putAll(additionalData,
                            new Pair[]{new Pair<>("uuid", uuidTrimmed)});
                    instance.setAdditionalData(additionalData);
                    instance.init(devKeyTrimmed, callback, getApplicationContext());
                    appsFlyerTracker.initialized = true;
                }
            }
        }

        this.appsFlyerTracker = appsFlyerTracker;
        String appId = StringsKt.trim(FileNameUtils.getConfig(this).appId).toString();
        if (!StringsKt.isBlank(appId)) {
            SdkProvider.getInstance().initWithContext(this, appId);
        }
    }
}
