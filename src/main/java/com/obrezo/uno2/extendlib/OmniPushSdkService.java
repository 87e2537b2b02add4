/*
 * Firebase Cloud Messaging service that passes each incoming message and each refreshed
 * registration token on to the SDK managers. A new token also goes to AppsFlyer for uninstall
 * tracking and to AIHelp. Each callback runs the superclass first.
 */
package com.obrezo.uno2.extendlib;

import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.wellevex.nosdk.OmniSdkApiManager;
import com.wellevex.push.OmniPushSdkManager;

public class OmniPushSdkService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        OmniPushSdkManager.INSTANCE.handleOnMessageReceived(this, remoteMessage);
        // Only the message id and data payload reach the API manager, while the push manager
        // receives the whole RemoteMessage.
        OmniSdkApiManager.getInstance().handleFcmMessageReceived(remoteMessage.getMessageId(), remoteMessage.getData());
    }
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        OmniPushSdkManager.INSTANCE.handleOnNewToken(this, token);
        Log.d("wellevex_nosdk", "AppsFlyerLib.getInstance().updateServerUninstallToken");
        AppsFlyerLib.getInstance().updateServerUninstallToken(this, token);//AppsFlyerLib注册PushToken
        Log.d("wellevex_nosdk", "OmniSdkApiManager.getInstance().setAIHelpPushToken(s)");
        OmniSdkApiManager.getInstance().setAIHelpPushToken(token);//注册AIHelp PushToken
    }
}
