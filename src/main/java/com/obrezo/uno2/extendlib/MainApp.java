/*
 * Application class that starts the two SDK managers with the application object once the multidex
 * base has finished its own creation.
 */
package com.obrezo.uno2.extendlib;

import androidx.multidex.MultiDexApplication;

import com.wellevex.nosdk.OmniSdkApiManager;
import com.wellevex.push.OmniPushSdkManager;

public class MainApp extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // SDK初始化
        OmniSdkApiManager.INSTANCE.onAppCreate(this);
        OmniPushSdkManager.INSTANCE.onAppCreate(this);
    }
}
