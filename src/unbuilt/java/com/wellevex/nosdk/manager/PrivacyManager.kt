/*
 * Keeps two privacy flags, do-not-sell and opt-out, in shared preferences. The two getters read
 * them directly, and fetchCustomInfo overwrites both from the server's custom info, storing the
 * phone info as well.
 */
package com.wellevex.nosdk.manager

import android.content.Context
import com.wellevex.common.utils.LogUtils
import com.wellevex.common.utils.SpUtils
import com.wellevex.nosdk.bean.User
import com.wellevex.nosdk.crop.PhoneInfoManager
import com.wellevex.nosdk.net.UserApi
import kotlin.jvm.JvmStatic
import org.json.JSONObject

object PrivacyManager {

    @JvmStatic
    fun isDoNotSell(context: Context?): Boolean {
        return SpUtils.getBoolean(context, "omni_user_do_not_sell")
    }

    @JvmStatic
    fun isOptOut(context: Context?): Boolean {
        return SpUtils.getBoolean(context, "omni_user_opt_out")
    }

    @JvmStatic
    fun fetchCustomInfo(context: Context?, user: User) {
        LogUtils.d("call fetchCustomInfo")
        UserApi.getCustomInfo(user, object : UserApi.CustomInfoCallback {
            override fun onSuccess(info: JSONObject?) {
                LogUtils.d("fetchCustomInfo success, $info")
                // A flag is true only when its field equals 1. A null body or missing field stores
                // false, which clears any earlier true value.
                val isDoNotSell = info != null && info.optInt("doNotSell", 0) == 1
                val isOptOut = info != null && info.optInt("optOut", 0) == 1
                SpUtils.putBoolean(context, "omni_user_opt_out", isOptOut)
                SpUtils.putBoolean(context, "omni_user_do_not_sell", isDoNotSell)
                PhoneInfoManager.savePhoneInfo(context, info?.optJSONObject("phoneInfo"))
            }

            // On failure, both stored flags and the phone info are left unchanged.
            override fun onFailure(code: Int, msg: String?) {
                LogUtils.d("fetchCustomInfo failed, code = $code, msg = $msg")
            }
        })
    }
}
