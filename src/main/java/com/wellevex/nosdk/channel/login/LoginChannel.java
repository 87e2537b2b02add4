/*
 * Defines the contract for a login provider. login reports asynchronously through
 * LoginResultListener, giving either a Map of login info or an error code and message, together
 * with the ChannelType. Implementers must supply only login and setLogoutCallback; the defaults
 * ignore the other callbacks and report login as unsupported.
 */
package com.wellevex.nosdk.channel.login;

import com.wellevex.nosdk.channel.ChannelType;

import java.util.Map;

import org.json.JSONObject;

public interface LoginChannel {

    void login(LoginResultListener resultListener);

    void setLogoutCallback(LogoutCallback callback);

    default void setAuthCancelCallback(AuthCancelCallback callback) {
    }

    default void setJsonResultCallback(JsonResultCallback callback) {
    }

    default void requestUserInfo(UserInfoCallback callback) {
        // The default answers at once, on the caller's thread, with no user info.
        callback.onUserInfo(null);
    }

    default boolean isLoginSupported() {
        return false;
    }

    interface LoginResultListener {

        void onSuccess(ChannelType channel, Map loginInfo);

        void onFailure(ChannelType channel, int errorCode, String errMsg);
    }

    interface LogoutCallback {
        void onComplete();
    }

    interface AuthCancelCallback {

        void onAuthCancel(ChannelType channelType, int eventType, String eventInfo);

    }

    interface JsonResultCallback {
        void onJsonResult(ChannelType channelType, JSONObject json);
    }

    interface UserInfoCallback {
        void onUserInfo(Map userInfo);
    }
}
