/*
 * Chooses one Google login implementation and forwards the LoginChannel calls to it. The choice is
 * made once in init from the game config, the fragment and the device API level. When Google login
 * is disabled or no fragment is given, there is no delegate, so each forwarded call does nothing
 * and isLoggedIn returns false. In that case login still reports 10003, but only when disabled.
 * onActivityResult passes request code 2001 to the legacy delegate on older devices.
 */
package com.wellevex.nosdk.channel.login.impl

import android.app.Fragment
import android.content.Intent
import android.os.Build

import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.channel.ChannelType
import com.wellevex.nosdk.channel.login.LoginChannel
import com.wellevex.nosdk.channel.login.LoginChannel.CheckCallback
import com.wellevex.nosdk.channel.login.LoginChannel.LoginResultListener
import com.wellevex.nosdk.channel.login.LoginChannel.LogoutCallback
import com.wellevex.nosdk.config.GameConfig

/**
 * This adapter determine which Google login to use, depend on SDk API version.
 */

class GooglePlayLoginDispatcher constructor(fragment: Fragment?) : LoginChannel {

    /** Credential manager is available on API 21 (Build.VERSION_CODES.LOLLIPOP) */
    private val MIN_CREDENTIAL_MANAGER_SDK_API = 21
    /**
     * Null when login is disabled or the fragment is null; set once in init and never replaced.
     */
    private var delegate: LoginChannel? = null

    init {
        // The config check comes first, so a disabled login leaves delegate null even when a
        // fragment is given.
        if (!GameConfig.isEnableGoogleLogin) {
            LogUtils.d("Disable google login")
        } else if (fragment == null) {
            LogUtils.d("GooglePlayLoginImpl constructor, fragment is null.")
        } else if (Build.VERSION.SDK_INT < MIN_CREDENTIAL_MANAGER_SDK_API) {
            delegate = LegacyGoogleLoginImpl(fragment)
        } else {
            delegate = CredentialLoginImpl(fragment)
        }
    }

    override fun setCallback(callback: CheckCallback) {
        delegate?.setCallback(callback)
    }

    override fun login(listener: LoginResultListener?) {
        // Checked again at call time, so a disabled login fails through the listener instead of
        // being dropped.
        if (!GameConfig.isEnableGoogleLogin) {
            LogUtils.d("Disable google login, ignore call login")
            listener?.onFailure(
                ChannelType.LOGIN_GOOGLE_PLAY,
                10003,
                "Disable the google login."
            )
        } else {
            // With a null fragment there is no delegate, and the listener is never called.
            delegate?.login(listener)
        }
    }

    override fun setLogoutCallback(callback: LogoutCallback?) {
        delegate?.setLogoutCallback(callback)
    }

    /**
     * Forwards the result to the old Google login flow when SDK API < 21
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // request code handled by the old Google login flow
        if (2001 == requestCode) {
            LogUtils.d("Google login onActivityResult")
            if (Build.VERSION.SDK_INT < MIN_CREDENTIAL_MANAGER_SDK_API) {
                LogUtils.d("SDK API < $MIN_CREDENTIAL_MANAGER_SDK_API, use old Google login")
                // On these API levels delegate is only ever the legacy implementation or null, so
                // the cast to the nullable type cannot fail.
                val oldLogin = delegate as LegacyGoogleLoginImpl?
                oldLogin?.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun isLoggedIn(): Boolean {
        return if (delegate == null) false else delegate!!.isLoggedIn()
    }
}
