/*
 * Runs a Google sign-in for the game through the Credential Manager, reports start, success and
 * failure events to BI, and hands one result to the caller's listener. login picks the path: while
 * no logout is recorded it first asks for a Google ID token, and on a no-credential error it falls
 * back to the sign-in-with-Google request; otherwise it goes straight to that request. Each
 * request registers an application-wide lifecycle callback and runs the suspend call in a
 * main-thread coroutine held in job. The callback cancels a still-active job when the game
 * activity returns to the front. deliverSuccess and deliverError end each attempt by unregistering
 * the callback and clearing listener and job.
 */
package com.wellevex.nosdk.channel.login.impl

import android.app.Activity
import android.app.Fragment
import android.content.ComponentName

import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException

import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.bi.BiEventReporter
import com.wellevex.nosdk.bi.BiEvents
import com.wellevex.nosdk.channel.ChannelType
import com.wellevex.nosdk.channel.login.LoginChannel
import com.wellevex.nosdk.channel.login.LoginChannel.LoginResultListener
import com.wellevex.nosdk.channel.login.LoginChannel.LogoutCallback
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.nosdk.data.UserDataStore
import com.wellevex.nosdk.utils.ActivityLifecycleAdapter

import java.util.HashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CredentialLoginImpl constructor(fragment: Fragment) : LoginChannel {

    /** Google Credential manager */
    private val credentialManager: CredentialManager
    /** Game context */
    private val activity: Activity = fragment.activity
    /** Game main activity component */
    private var gameComponent: ComponentName
    /** Coroutine Job for Google login */
    private var job: Job? = null
    /** If call logout before login */
    private var logoutCalled = false
    /** The callback for Google login */
    private var listener: LoginResultListener? = null
    /** If no credential found, then fallback to request sign */
    private var noCredentialFlag = false

    /** Activity lifecycle callback */
    private val lifecycleCallback = object : ActivityLifecycleAdapter() {
        // Runs for every activity in the application while registered, which is from the start of
        // a request until its result is delivered.
        override fun onActivityResumed(activity: Activity) {
            super.onActivityResumed(activity)
            // Compares against the component captured at construction, so resumes of any other
            // activity are ignored.
            if (gameComponent == activity.componentName) {
                LogUtils.d("Google login, gameActivity onResumed")
                // the game activity is back in front while the login job is still active,
                // so the login is cancelled
                if (job?.isActive == true) {
                    // The flag lets one resume pass during the fallback sign-in job and then
                    // clears itself. A later resume of the game while that job is still active
                    // cancels it as usual.
                    if (noCredentialFlag) {
                        noCredentialFlag = false
                        LogUtils.d("Google login, the loginWithNoCredentialFlag is true, don't cancel job")
                        return
                    }
                    LogUtils.e("Google login exit unexpectedly")
                    // Cancelling ends the suspended getCredential with a cancellation rather than
                    // a GetCredentialException, so the catch blocks below do not report a second
                    // error.
                    job?.cancel()
                    deliverError(CODE_CANCELED, "Google login exit unexpectedly")
                }
            }
        }
    }

    init {
        // gameComponent stays fixed for the object's lifetime, so the resume check only matches
        // the activity that hosted the fragment when this object was built.
        credentialManager = CredentialManager.create(activity)
        gameComponent = activity.componentName
    }

    /**
     * 1. use [GetGoogleIdOption] to find Google account to login
     * 2. if no account found, use [GetSignInWithGoogleOption] to start an activity find account to login
     */
    private fun requestGoogleIdToken() {
        // startTime is taken before the request so each BI success or fail event from this attempt
        // reports elapsed milliseconds; for example, a failure 1500 ms later reports 1500.
        val startTime = System.currentTimeMillis()
        BiEventReporter.report(
            "platform_login",
            BiEvents.loginStartParams(ChannelType.LOGIN_GOOGLE_PLAY.channelId, 2)
        )
        // Not filtering to authorized accounts lets any Google account on the device be offered,
        // and auto-select lets a single match sign in without a picker.
        val googleIdOption = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(GameConfig.manifestConfig.webClientId)
            .setAutoSelectEnabled(true).build()
        val getCredentialRequest: GetCredentialRequest =
            GetCredentialRequest.Builder().addCredentialOption(googleIdOption).build()
        // Registered before launching so that a resume during the request is seen; deliverSuccess
        // and deliverError unregister it.
        activity.application.registerActivityLifecycleCallbacks(lifecycleCallback)
        job = GlobalScope.launch(Dispatchers.Main) {
            try {
                val result = credentialManager.getCredential(activity, getCredentialRequest)
                // Source 2 marks this ID-token path in BI events; the fallback passes 3 and a
                // direct sign-in uses the default 1.
                handleCredential(result, 2, startTime)
            } catch (e: GetCredentialException) {
                val message = "type:${e.type} error:${e.errorMessage}"
                LogUtils.d(message)
                val failedTime = System.currentTimeMillis()
                // The fail event is reported here for every error type, including the
                // no-credential case that goes on to the fallback request.
                BiEventReporter.report(
                    "platform_login_fail",
                    BiEvents.loginFailParams(ChannelType.LOGIN_GOOGLE_PLAY.channelId, failedTime-startTime, 2, message)
                )
                when (e.type) {
                    // If no credential found, fallback to Google sign-in
                    "android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL" -> {
                        // Set before the new request so the resume guard skips one cancel during
                        // the fallback.
                        noCredentialFlag = true
                        // Clearing job and unregistering first stop this finished attempt from
                        // matching the resume check. They also let requestGoogleSignIn register
                        // the callback again without adding it twice.
                        job = null
                        activity.application.unregisterActivityLifecycleCallbacks(lifecycleCallback)
                        requestGoogleSignIn(3)
                    }

                    "android.credentials.GetCredentialException.TYPE_USER_CANCELED" -> {
                        deliverError(CODE_CANCELED, message)
                    }

                    else -> {
                        deliverError(CODE_FAILED, message)
                    }
                }
            }
        }
    }

    /**
     * step 1: if not logged out, call [requestGoogleIdToken], else call [requestGoogleSignIn]
     * step 2: Complete login with result
     */
    override fun login(listener: LoginResultListener?) {
        // Kept so the result of whichever request runs reaches it; the deliver methods reset it to
        // null, so each listener gets at most one result.
        this.listener = listener
        // clear this flag in every login start, be responsible
        noCredentialFlag = false

        // if logout was called or the user is in logged-out status,
        // use Google sign-in to login
        if (!logoutCalled && !UserDataStore.getInstance().isLogoutStatus) {
            LogUtils.d("loginWithGoogleId")
            // try the Google ID token first
            requestGoogleIdToken()
        } else {
            LogUtils.d("loginWithGoogleOption, callLogout=$logoutCalled, logoutStatus=${UserDataStore.getInstance().isLogoutStatus}")
            // The logout flag is used up here, so only the next login after setLogoutCallback
            // skips the ID-token path. The stored logout status is read again on each call.
            logoutCalled = false
            requestGoogleSignIn()
        }
    }

    fun isLoggedIn(): Boolean {
        // Always false; this class keeps no signed-in state.
        return false
    }

    /**
     * @param source login source reported to BI
     */
    private fun requestGoogleSignIn(source:Int = 1) {
        val startTime = System.currentTimeMillis()
        // report event
        BiEventReporter.report(
            "platform_login",
            BiEvents.loginStartParams(ChannelType.LOGIN_GOOGLE_PLAY.channelId, source)
        )
        // Unlike the ID-token option, this one takes the web client id directly and sets no
        // account filter or auto-select.
        val signInWithGoogleOption: GetSignInWithGoogleOption =
            GetSignInWithGoogleOption.Builder(GameConfig.manifestConfig.webClientId)
                .build()
        val getCredentialRequest: GetCredentialRequest =
            GetCredentialRequest.Builder()
                .addCredentialOption(signInWithGoogleOption)
                .build()
        activity.application.registerActivityLifecycleCallbacks(lifecycleCallback)
        job = GlobalScope.launch(Dispatchers.Main) {
            try {
                val result = credentialManager.getCredential(
                    activity,
                    getCredentialRequest
                )
                handleCredential(result, source, startTime)
            } catch (e: GetCredentialException) {
                var message = "type:${e.type} error:${e.errorMessage}"
                LogUtils.d(message)
                // Only a user cancel maps to CODE_CANCELED. Every other error type, including no
                // credential, ends with CODE_FAILED because there is no further fallback from
                // here.
                when (e.type) {
                    "android.credentials.GetCredentialException.TYPE_USER_CANCELED" -> {
                        deliverError(CODE_CANCELED, message)
                    }

                    else -> {
                        deliverError(CODE_FAILED, message)
                    }
                }
                // Here the fail event follows the listener call, the reverse of the order in the
                // ID-token path.
                val failedTime = System.currentTimeMillis()
                BiEventReporter.report(
                    "platform_login_fail",
                    BiEvents.loginFailParams(ChannelType.LOGIN_GOOGLE_PLAY.channelId, failedTime-startTime, source, message)
                )
            }
        }
    }

    private fun handleCredential(result: GetCredentialResponse,
                                 source: Int,
                                 startTime: Long) {
        val credential = result.credential
        // Only a CustomCredential of the Google ID token type is accepted. Any other credential
        // ends with CODE_FAILED and the same message in both else branches.
        if (credential is CustomCredential) {
            if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                try {
                    val googleIdTokenCredential =
                        GoogleIdTokenCredential.createFrom(credential.data)
                    // The key set is fixed. The user id and name-part entries are left empty, and
                    // the account entry comes from the credential's id.
                    val extra = HashMap<String, Any?>()
                    extra["token"] = googleIdTokenCredential.idToken
                    extra["user_id"] = ""
                    extra["user_first_name"] = ""
                    extra["user_last_name"] = ""
                    extra["user_account"] = googleIdTokenCredential.id
                    extra["user_name"] = googleIdTokenCredential.displayName
                    // profilePictureUri is nullable, and Kotlin's toString on null yields the text
                    // "null" rather than null.
                    extra["user_icon_url"] = googleIdTokenCredential.profilePictureUri.toString()
                    // The listener is called before the success event is reported.
                    deliverSuccess(extra)

                    BiEventReporter.report(
                        "platform_login_success",
                        BiEvents.loginSuccessParams(ChannelType.LOGIN_GOOGLE_PLAY.channelId, System.currentTimeMillis()-startTime, source)
                    )
                } catch (e: GoogleIdTokenParsingException) {
                    LogUtils.e("Received an invalid google id token response", e)
                    // e.message may be null; deliverError then passes an empty string to the
                    // listener.
                    deliverError(CODE_FAILED, e.message)

                    BiEventReporter.report(
                        "platform_login_fail",
                        BiEvents.loginFailParams(
                            ChannelType.LOGIN_GOOGLE_PLAY.channelId,
                            System.currentTimeMillis()-startTime,
                            source,
                            e.message
                        )
                    )
                }
            } else {
                LogUtils.e("Unexpected type of credential")
                deliverError(CODE_FAILED, "Unexpected type of credential")

                BiEventReporter.report(
                    "platform_login_fail",
                    BiEvents.loginFailParams(ChannelType.LOGIN_GOOGLE_PLAY.channelId, System.currentTimeMillis()-startTime, source, "Unexpected type of credential")
                )
            }
        } else {
            LogUtils.e("Unexpected type of credential")
            deliverError(CODE_FAILED, "Unexpected type of credential")

            BiEventReporter.report(
                "platform_login_fail",
                BiEvents.loginFailParams(ChannelType.LOGIN_GOOGLE_PLAY.channelId, System.currentTimeMillis()-startTime, source,"Unexpected type of credential")
            )
        }
    }

    override fun setLogoutCallback(callback: LogoutCallback?) {
        // Only records the flag and completes the callback at once; the next login call reads the
        // flag and goes to the sign-in request.
        logoutCalled = true
        callback?.onComplete()
    }

    private fun deliverSuccess(extra: HashMap<String, Any?>) {
        // Unregistering first means no later game resume can cancel or report for this finished
        // attempt.
        activity.application.unregisterActivityLifecycleCallbacks(lifecycleCallback)
        listener?.onSuccess(ChannelType.LOGIN_GOOGLE_PLAY, extra)
        listener = null
        // With job null, the resume check's isActive test fails, so a later resume does nothing.
        job = null
    }

    private fun deliverError(code: Int, message: String?) {
        activity.application.unregisterActivityLifecycleCallbacks(lifecycleCallback)
        // A null message becomes an empty string, so the listener always receives non-null text.
        listener?.onFailure(ChannelType.LOGIN_GOOGLE_PLAY, code, message ?: "")
        listener = null
        job = null
    }

    companion object {
        /**
         * Failure codes passed to onFailure; the dispatcher uses 10003 when login is disabled.
         */
        private const val CODE_FAILED = 10005
        private const val CODE_CANCELED = 10004
    }
}
