/*
 * Signs the player in through Google Sign-In for a login channel. Construction reads the
 * fragment's activity and the game config to build sign-in options, or else leaves
 * googleLoginEnabled false so every later call short-circuits. startLogin first tries a silent
 * sign-in and, if that fails, launches the sign-in screen, whose result the host must forward to
 * onActivityResult. Both paths end in notifyLoginResult, which hands a field map to the stored
 * LoginListener, while the interactive path also reports timed BI events.
 */
package com.wellevex.nosdk.channel.login.impl

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.drive.Drive
import com.google.android.gms.tasks.Task
import com.wellevex.common.utils.AppUtils
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.bi.BiEventReporter
import com.wellevex.nosdk.bi.BiEvents
import com.wellevex.nosdk.channel.ChannelType
import com.wellevex.nosdk.channel.login.LoginChannel
import com.wellevex.nosdk.config.GameConfig

class GoogleLoginChannel(private val fragment: Fragment?) : LoginChannel {
    /**
     * Built only at the very end of setupSignInOptions, so it is initialized whenever
     * googleLoginEnabled is true; that is why every method that reads it checks that flag first.
     */
    private lateinit var mGoogleSignInOptions: GoogleSignInOptions

    private var hostActivity: Activity? = null
    /**
     * Set from the fragment's activity during setup; it stays null when the fragment was null or
     * not attached, and googleLoginEnabled then stays false.
     */
    private var activity: Activity? = null
    /**
     * Kept from the latest startLogin so that results arriving later, through onActivityResult or
     * the silent-sign-in task, reach the caller; a new startLogin replaces it.
     */
    private var loginCallback: LoginChannel.LoginListener? = null
    private var loginListener: LoginChannel.LoginStateListener? = null
    private var googleLoginEnabled = false
    /**
     * Starts true and is cleared only when the availability check in setup fails; startLogin then
     * fails with 10005 and logout completes without signing out.
     */
    private var playServicesAvailable = true
    /**
     * Set when the sign-in screen is launched; BI events subtract it from the current time, so a
     * screen launched at 1000 ms and resolved at 4500 ms reports 3500 ms.
     */
    private var loginStartTime: Long = 0

    companion object {
        /**
         * Request code for the sign-in screen; onActivityResult ignores any other code.
         */
        const val RC_SIGN_IN = 2001
    }

    init {
        setupSignInOptions(fragment?.activity)
    }

    /**
     * The parameter shadows the hostActivity field, so only activity is assigned here. The steps
     * run in a fixed order: the flag is read from config, the client-id check can turn it off
     * again, scopes are added, services are checked, and the options are built last, even when
     * services are unavailable.
     */
    private fun setupSignInOptions(hostActivity: Activity?) {
        if (hostActivity == null) {
            return
        }
        activity = hostActivity

        // 根据配置开关，确定是否开启谷歌的快速登录
        googleLoginEnabled = GameConfig.isEnableGoogleLogin
        if(!googleLoginEnabled){
            LogUtils.d("GoogleLogin is close.")
            return
        }
        // 初始化谷歌登录
        val webClientId = GameConfig.getManifestConfig().getGoogleWebClientId()
        LogUtils.d("webClientId = $webClientId")
        // 如果webClientId无效，就强制关闭谷歌登录，并退出
        if (webClientId.isBlank()) {
            LogUtils.e("\u8bf7\u5148\u5728Manifest\u4e2d\u6b63\u786e\u914d\u7f6ecom.wellevex.nosdk.google.WEB_CLIENT_ID")
            // Turning the flag off here makes startLogin report the disabled error rather than
            // reach the options, which are never built on this path.
            googleLoginEnabled = false
            LogUtils.e("\u8be5\u6e38\u620f\u5173\u95ed\u4e86\u8c37\u6b4c\u767b\u5f55\u529f\u80fd\uff01\u65e0\u6cd5\u8fdb\u884c\u8c37\u6b4c\u767b\u5f55\uff01")
            return
        }

        // 谷歌登陆初始化
        val builder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(webClientId)
            .requestEmail()
            .requestProfile()

        // 如果开启了云存档功能，申请AppFolder空间存取
        if (GameConfig.isEnableGoogleSavedGames) {
            LogUtils.d("\u5f00\u542f\u4e86\u4e91\u5b58\u6863\u529f\u80fd\uff0c\u7533\u8bf7\u4e91\u5b58\u6863\u7684\u6743\u9650~")
            // Adds the Drive app-folder scope so the signed-in account is also granted app-folder
            // storage access when saved games are on.
            builder.requestScopes(Drive.SCOPE_APPFOLDER)
        }

        // 检查检查谷歌服务是否可用
        val googleAPI = GoogleApiAvailability.getInstance()
        val availability = googleAPI.isGooglePlayServicesAvailable(hostActivity)
        // Any result other than SUCCESS marks services unavailable for the lifetime of this
        // object, because the check is not repeated.
        if (availability != ConnectionResult.SUCCESS) {
            LogUtils.e("\u8c37\u6b4c\u670d\u52a1\u65e0\u6cd5\u4f7f\u7528")
            playServicesAvailable = false
        }
        mGoogleSignInOptions = builder.build()
    }

    /**
     * Reports the attempt, then starts the sign-in screen from hostActivity if it is set and
     * otherwise from the fragment. The outcome comes back through onActivityResult with
     * RC_SIGN_IN, so the host must forward that call.
     */
    private fun launchSignInIntent() {
        loginStartTime = System.currentTimeMillis()
        val googleGamesIsInstalled = AppUtils.checkAppInstalled(activity, "com.google.android.play.games")
        BiEventReporter.report("platform_login", BiEvents.EventBuilder.build(ChannelType.LOGIN_GOOGLE_PLAY.channelId, googleGamesIsInstalled))
        hostActivity?.run {
            val client = GoogleSignIn.getClient(this, mGoogleSignInOptions)
            hostActivity?.startActivityForResult(client.signInIntent, RC_SIGN_IN)
        } ?: fragment?.run {
            val client = GoogleSignIn.getClient(this.activity, mGoogleSignInOptions)
            fragment?.startActivityForResult(client.signInIntent, RC_SIGN_IN)
        }
    }

    private fun trySilentSignIn() {
        // activity is non-null here because startLogin only gets this far when googleLoginEnabled
        // is true, and setup sets that flag only after assigning activity. The completion listener
        // is scoped to the activity.
        val client = GoogleSignIn.getClient(activity!!, mGoogleSignInOptions)
        client.silentSignIn().addOnCompleteListener(activity!!) { task: Task<GoogleSignInAccount> ->
            onSilentSignInComplete(
                task
            )
        }
    }

    override fun setLoginListener(listener: LoginChannel.LoginStateListener) {
        loginListener = listener
    }

    /**
     * Stores the callback before the checks so that even the immediate failures reach it; the
     * disabled check comes first and reports 10003.
     */
    override fun startLogin(loginListener: LoginChannel.LoginListener?) {
        loginCallback = loginListener
        //如果开关关闭，返回提示
        if (!googleLoginEnabled) {
            // 返回登陆失败, 未配置完整不算祈求登陆，不加埋点
            loginCallback?.onLoginFailed(ChannelType.LOGIN_GOOGLE_PLAY, 10003, "Disable the google login.")
            return
        }
        // 字段：当玩家尝试快速连接的,手机未安装谷歌服务/谷歌服务不可用时
        if (!playServicesAvailable) {
            loginCallback?.onLoginFailed(ChannelType.LOGIN_GOOGLE_PLAY, 10005, "Google service unavailable.")
            return
        }

        // 先尝试静默登录，失败后再使用intent登录
        trySilentSignIn()
    }

    /**
     * Every branch ends in onComplete; with Google sign-in enabled it waits for signOut and calls
     * onComplete whether or not that task succeeded.
     */
    override fun logout(callback: LoginChannel.LogoutCallback?) {
        // 如果开关没打开，直接返回登出成功
        if (!googleLoginEnabled) {
            callback?.onComplete()
        } else if (!playServicesAvailable) {
            LogUtils.e("\u8c37\u6b4c\u670d\u52a1\u65e0\u6cd5\u4f7f\u7528")
            callback?.onComplete()
        } else {
            if (activity == null) {
                callback?.onComplete()
                return
            }
            GoogleSignIn.getClient(activity!!, mGoogleSignInOptions)
                .signOut()
                .addOnCompleteListener { task: Task<Void?> ->
                    LogUtils.d("\u8c37\u6b4clogout\u6210\u529f")
                    callback?.onComplete()
                }
        }
    }

    /**
     * True when there is no activity to query, no cached account, or the cached account has
     * expired; this reads only the last signed-in account kept on the device.
     */
    override fun needsLogin(): Boolean {
        if (activity == null) {
            return true
        }
        val curAccount = GoogleSignIn.getLastSignedInAccount(activity!!)
        return curAccount == null || curAccount.isExpired
    }

    /**
     * Returns null under the same conditions that needsLogin treats as logged out; otherwise it
     * returns a map with user_name and user_icon_url, where the URL is an empty string when the
     * account has no photo.
     */
    override fun getChannelUserInfo(onGetChannelUserInfoCallback: LoginChannel.CheckCallback) {
        if (activity == null) {
            onGetChannelUserInfoCallback.onResult(null)
            return
        }
        val curAccount = GoogleSignIn.getLastSignedInAccount(activity!!)
        if (curAccount == null || curAccount.isExpired) {
            onGetChannelUserInfoCallback.onResult(null)
            return
        }
        val result: MutableMap<String, Any?> = HashMap()
        result["user_name"] = curAccount.displayName
        val photoUrl = curAccount.photoUrl
        result["user_icon_url"] = photoUrl?.toString() ?: ""
        onGetChannelUserInfoCallback.onResult(result)
    }

    // 接受用户在登录界面的登录结果
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the sign-in request is handled, so other request codes from the host pass through
        // untouched.
        if (RC_SIGN_IN == requestCode) {

            LogUtils.d("\u8c37\u6b4c\u767b\u5f55\u6536\u5230onActivityResult\u56de\u8c03")

            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }
    }

    /**
     * getResult throws ApiException for a failed sign-in, so the success branch runs only with an
     * account; each branch reports a BI event timed from loginStartTime.
     */
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(
                ApiException::class.java
            )
            notifyLoginResult(account)
            val googleGamesIsInstalled = AppUtils.checkAppInstalled(activity, "com.google.android.play.games")
            BiEventReporter.report(
                "platform_login_success",
                BiEvents.EventBuilder.build(ChannelType.LOGIN_GOOGLE_PLAY.channelId, System.currentTimeMillis() - loginStartTime, googleGamesIsInstalled)
            )
        } catch (e: ApiException) { // Sign in was unsuccessful
            // The library status code is passed to the listener as the failure code, so failures
            // here carry library codes rather than 10003 or 10005.
            val status = e.statusCode
            val errorMsg = GoogleSignInStatusCodes.getStatusCodeString(status)
            LogUtils.e("signInResult:failed code= $status, msg = $errorMsg")
            // 返回登录失败
            loginCallback?.onLoginFailed(ChannelType.LOGIN_GOOGLE_PLAY, status, errorMsg)
            val usedTime = System.currentTimeMillis() - loginStartTime
            LogUtils.d("Use time = $usedTime")
            val googleGamesIsInstalled = AppUtils.checkAppInstalled(activity, "com.google.android.play.games")
            LogUtils.d("InstallGames = $googleGamesIsInstalled")
            BiEventReporter.report(
                "platform_login_fail",
                BiEvents.EventBuilder.build(ChannelType.LOGIN_GOOGLE_PLAY.channelId, usedTime, googleGamesIsInstalled, errorMsg)
            )
        }
    }

    // 谷歌静默登陆结束
    // 有可能直接约定登录成功，也可能是无法静默求登
    private fun onSilentSignInComplete(task: Task<GoogleSignInAccount>) {
        // A successful silent sign-in goes straight to notifyLoginResult without starting the
        // timer or reporting a BI event; any failure, whatever its cause, falls back to the
        // sign-in screen.
        LogUtils.d("Google silentSignIn complete.")
        if (task.isSuccessful) {
            LogUtils.d("Google\u9759\u9ed8\u767b\u5f55\u6210\u529f")
            notifyLoginResult(task.result)
        } else {
            LogUtils.d("\u9700\u8981\u4f7f\u7528intent\u8fdb\u884c\u767b\u5f55")
            launchSignInIntent()
        }
    }

    /**
     * A null account is reported as failure code 10005, the same code used when services are
     * unavailable. The first and last names are always empty strings, and a missing photo URL
     * becomes an empty string.
     */
    private fun notifyLoginResult(signInAccount: GoogleSignInAccount?) {
        if (null == signInAccount) {
            loginCallback?.onLoginFailed(ChannelType.LOGIN_GOOGLE_PLAY, 10005, "Account is null.")
            return
        }
        LogUtils.d("\u8c37\u6b4c\u767b\u5f55\u6210\u529f")
        val result: MutableMap<String, Any?> = HashMap()
        result["token"] = signInAccount.idToken
        result["user_id"] = signInAccount.id
        result["user_first_name"] = ""
        result["user_last_name"] = ""
        result["user_account"] = signInAccount.email
        result["user_name"] = signInAccount.displayName
        result["user_icon_url"] = if (signInAccount.photoUrl != null) signInAccount.photoUrl.toString() else ""
        // 日志中不输出token
        LogUtils.d("result = ${result - "token"}")
        // The log line used result minus "token", which builds a new map, so the map delivered
        // here still carries the token.
        loginCallback?.onLoginSuccess(ChannelType.LOGIN_GOOGLE_PLAY, result)
    }
}
