package com.wellevex.nosdk

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.util.Log
import com.appsflyer.AppsFlyerLib
import com.wellevex.nosdk.unity.config.R
import kotlin.jvm.JvmStatic
import net.aihelp.config.enums.PushPlatform
import net.aihelp.init.AIHelpSupport

/**
 * Entry points of the nosdk for the app shell: AppsFlyer's start and deep links, FCM messages and
 * the AIHelp push token.
 */
object OmniSdkApiManager {
    private const val TAG = "wellevex_nosdk"

    /**
     * The game activity given to onCreate; deep links from new intents are resolved against it.
     */
    private var gameActivity: Activity? = null

    fun onAppCreate(application: Application) {
        AppsFlyerLib.getInstance().init(application.getString(R.string.apps_flyer_dev_key), null, application)
    }

    fun onCreate(activity: Activity) {
        gameActivity = activity
        AppsFlyerLib.getInstance().start(activity)
    }

    fun onNewIntent(intent: Intent) {
        gameActivity?.let { AppsFlyerLib.getInstance().performOnDeepLinking(intent, it) }
    }

    fun handleFcmMessageReceived(messageId: String?, data: Map<String, String>) {
        Log.d(TAG, "handleFcmMessageReceived: messageId=$messageId, data=$data")
    }

    fun setAIHelpPushToken(token: String) {
        AIHelpSupport.setPushTokenAndPlatform(token, PushPlatform.FIREBASE)
    }

    @JvmStatic
    fun getInstance(): OmniSdkApiManager {
        return this
    }
}
