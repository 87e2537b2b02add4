/*
 * Unity player activity that forwards creation and new intents to both SDK managers after Unity
 * has handled them, and installs BroadcastRegisterContext as its base context.
 */
package com.obrezo.uno2.extendlib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.wellevex.nosdk.OmniSdkApiManager;
import com.wellevex.push.OmniPushSdkManager;
import com.unity3d.player.UnityPlayerActivity;

public class UNO2Activity extends UnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OmniSdkApiManager.INSTANCE.onCreate(this);
        OmniPushSdkManager.INSTANCE.onCreate(this);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        OmniSdkApiManager.INSTANCE.onNewIntent(intent);
        OmniPushSdkManager.INSTANCE.onNewIntent(this, intent);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping here, before onCreate runs, means receiver registrations made through this
        // activity reach the wrapper.
        super.attachBaseContext(new BroadcastRegisterContext(base));
    }
}
