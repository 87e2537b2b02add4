// Stand-in for Unity's player (the engine is not rebuilt): a plain view in place of the game's
// rendering, the static currentActivity that the plug-ins read, and Unity's shutdown receiver,
// registered through the activity's own context.
package com.unity3d.player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    private final BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            currentActivity.finish();
        }
    };

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
        setBackgroundColor(Color.BLACK);
        activity.registerReceiver(shutdownReceiver, new IntentFilter("com.unity3d.intent.action.SHUTDOWN"));
    }

    public void destroy() {
        getContext().unregisterReceiver(shutdownReceiver);
    }
}
