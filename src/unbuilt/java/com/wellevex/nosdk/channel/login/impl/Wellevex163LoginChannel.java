/*
 * Adapts WellevexLoginManager to LoginChannel. The constructor reads GameConfig once and, when the
 * channel is enabled, builds the manager with a callback. That callback turns a WellevexUser into
 * the login map or forwards a failure with code 10004. login stores the listener, applies age and
 * language settings, and starts the manager on whichever host was given. The host must pass its
 * activity results to handleActivityResult.
 */
package com.wellevex.nosdk.channel.login.impl;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import com.wellevex.common.utils.LogUtils;
import com.wellevex.nosdk.bean.AgeGateItem;
import com.wellevex.nosdk.bi.BiEventReporter;
import com.wellevex.nosdk.channel.ChannelType;
import com.wellevex.nosdk.channel.login.LoginChannel;
import com.wellevex.nosdk.config.GameConfig;
import com.wellevex.nosdk.data.SdkDataStore;
import com.wellevex.platform.LoginCallback;
import com.wellevex.platform.WellevexLoginManager;
import com.wellevex.platform.bean.AgeInfo;
import com.wellevex.platform.bean.WellevexUser;

import java.util.HashMap;
import java.util.Map;

/**
 * Login channel that uses WellevexLoginManager. It is active only when GameConfig enables it;
 * otherwise login fails with code 10003.
 */
public class Wellevex163LoginChannel implements LoginChannel {

    private WellevexLoginManager loginManager;
    private LoginCallback loginCallback;
    private LoginResultListener listener;
    private Activity activity;
    private Fragment fragment;
    /**
     * Read once during construction, so later GameConfig changes do not affect this instance.
     */
    private boolean loginEnabled;

    public Wellevex163LoginChannel(Activity activity) {
        this.activity = activity;
        initLoginManager(activity);
    }

    public Wellevex163LoginChannel(Fragment fragment) {
        this.fragment = fragment;
        // The context is the fragment's activity as it stands at construction time.
        initLoginManager(fragment.getActivity());
    }

    private void initLoginManager(Context context) {
        GameConfig gameConfig = GameConfig.INSTANCE;
        loginEnabled = gameConfig.isEnableWellevex163Login();
        if(!loginEnabled) {
            LogUtils.e("没有开启Nimbus登录，无法使用Nimbus登录功能");
            return;
        }
        // The callback reads the listener field only when it fires, so results go to the listener
        // of the most recent login call.
        loginCallback = new LoginCallback() {
            @Override
            public void onFailure(String errorMessage) {
                LogUtils.d("Nimbus登录失败：" + errorMessage);
                listener.onFailure(
                        ChannelType.LOGIN_WELLEVEX_163,
                        10004,
                        errorMessage
                );
            }

            @Override
            public void onSuccess(WellevexUser user) {
                LogUtils.d("Nimbus登录成功：" + user.toString());
                // The token comes from getJvCode, and user_name and user_account hold the same
                // account value; the name and icon fields are always empty strings.
                Map loginInfo = new HashMap();
                loginInfo.put("token", user.getJvCode());
                loginInfo.put("user_id", user.getJvUserId());
                loginInfo.put("user_name", user.getJvUserAccount());
                loginInfo.put("user_first_name", "");
                loginInfo.put("user_last_name", "");
                loginInfo.put("user_icon_url", "");
                loginInfo.put("user_account", user.getJvUserAccount());
                listener.onSuccess(ChannelType.LOGIN_WELLEVEX_163, loginInfo);
            }
        };

        loginManager = new WellevexLoginManager(context);
        loginManager.setLoginCallback(loginCallback);
        loginManager.enableCaptcha(gameConfig.isEnableCaptcha());
        // BI events from the manager go to BiEventReporter.logEvent through a method reference.
        loginManager.setBILogEventListener(BiEventReporter::logEvent);
    }

    @Override
    public void login(LoginResultListener resultListener) {
        if(!loginEnabled) {
            LogUtils.e("没有开启Nimbus登录，无法使用Nimbus登录功能");
            resultListener.onFailure(ChannelType.LOGIN_WELLEVEX_163, 10003, "Disable the nimbus login.");
            return;
        }
        // Age info is pushed on each login only when a stored age-gate item exists; otherwise the
        // manager keeps whatever it had.
        AgeGateItem age = SdkDataStore.getInstance().getAgeGateItem();
        if (age != null) {
            loginManager.setUserAgeInfo(new AgeInfo(age.isAdult(), age.getAge()));
        }
        listener = resultListener;
        // The stored language fills GameConfig only when no language has been set yet, and is
        // never overwritten.
        if (GameConfig.INSTANCE.getGameLanguage() == null)
            GameConfig.INSTANCE.setGameLanguage(
                    SdkDataStore.getInstance().getGameLanguage()
            );
        // Each constructor sets exactly one of the two hosts, and the activity is checked first.
        if (activity != null) {
            loginManager.login(activity);
        } else if(fragment != null){
            loginManager.login(fragment);
        }
    }

    @Override
    public void setLogoutCallback(LogoutCallback callback) {
        // Logout needs no work here, so completion is reported immediately.
        if (callback != null) {
            callback.onComplete();
        }
    }

    /**
     * Forwards activity results to loginManager, which exists only while the channel is enabled.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (loginManager != null) {
            loginManager.onActivityResult(requestCode, resultCode, data);
        }
    }

}
