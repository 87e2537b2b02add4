/*
 * Wraps a context so that a receiver registered for the Unity shutdown action on Android 14 and
 * later gets the RECEIVER_NOT_EXPORTED flag, which that platform requires of apps targeting it.
 * All other registrations pass through unchanged.
 */
package com.obrezo.uno2.extendlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class BroadcastRegisterContext extends ContextWrapper {
    public BroadcastRegisterContext(Context base) {
        super(base);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (filter.hasAction("com.unity3d.intent.action.SHUTDOWN") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        return super.registerReceiver(receiver, filter);
    }
}
