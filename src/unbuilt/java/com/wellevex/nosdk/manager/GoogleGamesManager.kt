/*
 * Wraps Google Play Games achievement and leaderboard calls behind static entry points that report
 * through OnSdkCallback. Each entry point first looks up the last signed-in Google account and
 * fails with code 10011 when there is none. Otherwise it starts a Play Games task and reports the
 * outcome as success, or as code -1 with the exception message. The two show paths launch the
 * returned intent from one shared headless fragment. They store the caller's result callback in a
 * pending field, which that fragment's result listener consumes once, matched by request code.
 */
package com.wellevex.nosdk.manager

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.games.AnnotatedData
import com.google.android.gms.games.Games
import com.google.android.gms.games.achievement.AchievementBuffer
import com.google.android.gms.tasks.Task
import com.wellevex.common.tool.DelegateFragment
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.bean.GoogleAchievement
import com.wellevex.nosdk.callback.OnSdkCallback
import com.wellevex.nosdk.callback.OnSdkSingleCallback
import kotlin.jvm.JvmStatic
import org.json.JSONArray

object GoogleGamesManager {

    /**
     * The request codes tell the shared fragment which screen has returned; results with any other
     * code are ignored by the listener.
     */
    private const val REQUEST_CODE_ACHIEVEMENT = 50001
    private const val REQUEST_CODE_LEADER = 50002

    /**
     * Holds at most one callback per screen, so a later show call replaces an earlier callback
     * whose screen has not yet returned.
     */
    private var pendingAchievementCallback: OnSdkSingleCallback<Int>? = null
    private var pendingLeaderboardCallback: OnSdkSingleCallback<Int>? = null

    // 用于接收成就和排行榜界面返回结果的Fragment，收到结果后自行移除
    private val resultFragment = DelegateFragment().apply {
        setOnActivityResultListener { requestCode, resultCode, _ ->
            when (requestCode) {
                REQUEST_CODE_ACHIEVEMENT -> {
                    // The callback gets the raw result code of the closed screen, and it is
                    // cleared so that it fires only once.
                    pendingAchievementCallback?.onCallback(resultCode)
                    pendingAchievementCallback = null
                    // The removal is executed at once, so isAdded is false by the time the next
                    // show call checks it and adds the fragment again.
                    fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
                    fragmentManager.executePendingTransactions()
                }
                REQUEST_CODE_LEADER -> {
                    pendingLeaderboardCallback?.onCallback(resultCode)
                    pendingLeaderboardCallback = null
                    fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
                    fragmentManager.executePendingTransactions()
                }
            }
        }
    }


    /**
     * 全局静态方法
     * @param context Context
     * @param achievementId 成就ID
     * @param callback 回调
     */
    @JvmStatic
    fun unlockAchievement(
        context: Context,
        achievementId: String,
        callback: OnSdkCallback<Boolean>?
    ) {
        // Precondition for every entry point: a signed-in Google account must exist, otherwise the
        // call ends here without starting any task.
        val account = GoogleSignIn.getLastSignedInAccount(context)
        if (account == null) {
            LogUtils.d("unlockAchievement failed, login google first.")
            // Code 10011 means no account, while -1 is used for every failed Play Games task.
            callback?.onFailed(10011, "Login google games first.")
            return
        }

        // The callback runs later, on task completion, and a null callback simply drops the
        // outcome.
        Games.getAchievementsClient(context, account)
            .unlockImmediate(achievementId)
            .addOnCompleteListener { onUnlockComplete(callback, it) }
    }

    private fun onUnlockComplete(callback: OnSdkCallback<Boolean>?, task: Task<*>) {
        if (!task.isSuccessful) {
            callback?.onFailed(-1, task.exception?.message)
        } else {
            callback?.onSuccess(true)
        }
    }

    /**
     * 全局静态方法
     * @param context Context
     * @param achievementId 成就ID
     * @param steps 步骤数
     * @param callback 回调
     */
    @JvmStatic
    fun setAchievementSteps(
        context: Context,
        achievementId: String,
        steps: Int,
        callback: OnSdkCallback<Boolean>?
    ) {
        val account = GoogleSignIn.getLastSignedInAccount(context)
        if (account == null) {
            LogUtils.d("unlockAchievement failed, login google first.")
            callback?.onFailed(10011, "Login google games first.")
            return
        }
        Games.getAchievementsClient(context, account)
            .setStepsImmediate(achievementId, steps)
            .addOnCompleteListener { onSetStepsComplete(callback, it) }
    }

    /**
     * Passes the task's Boolean result through unchanged instead of always reporting true.
     */
    private fun onSetStepsComplete(callback: OnSdkCallback<Boolean>?, task: Task<Boolean>) {
        if (!task.isSuccessful) {
            callback?.onFailed(-1, task.exception?.message)
        } else {
            LogUtils.d("setStepsImmediate: ${task.result}, ${task.isComplete}, ${task.exception?.message}")
            callback?.onSuccess(task.result)
        }
    }

    /**
     * 获取成就内容
     *
     * @param achievementId 成就ID，如果为空则获取所有成就
     * @param callback 回调，成功时返回成就信息的JSON数组字符串
     */
    @JvmStatic
    fun queryAchievements(
        context: Context, achievementId: String?,
        callback: OnSdkCallback<String>?
    ) {
        val account = GoogleSignIn.getLastSignedInAccount(context)
        if (account == null) {
            LogUtils.d("unlockAchievement failed, login google first.")
            callback?.onFailed(10011, "Login google games first.")
            return
        }
        // load(true) asks for a forced reload, and filtering by ID happens only after the whole
        // list has arrived.
        Games.getAchievementsClient(context, account).load(true)
            .addOnCompleteListener { onAchievementsLoaded(callback, achievementId, it) }
    }

    private fun onAchievementsLoaded(
        callback: OnSdkCallback<String>?, achievementId: String?,
        task: Task<AnnotatedData<AchievementBuffer>>
    ) {
        if (!task.isSuccessful) {
            callback?.onFailed(-1, task.exception?.message)
        } else {
            val array = JSONArray()
            // The result holder may contain no buffer. A null or empty buffer still counts as
            // success and yields the string "[]".
            val achievementBuffer = task.result.get()
            if (achievementBuffer == null || achievementBuffer.count == 0) {
                achievementBuffer?.release()
                callback?.onSuccess(array.toString())
                return
            }
            // A null or blank ID selects every achievement. Otherwise only exact ID matches are
            // kept, so three loaded achievements with one matching give a one-element array.
            // Entries for which toJson returns null are skipped.
            if (achievementId.isNullOrBlank()) {
                LogUtils.d("achievementId is null, query all achievement info.")
                achievementBuffer.forEach { achievement ->
                    GoogleAchievement.toJson(achievement)?.let { array.put(it) }
                }
            } else {
                achievementBuffer.forEach { achievement ->
                    if (achievement.achievementId == achievementId) {
                        GoogleAchievement.toJson(achievement)?.let { array.put(it) }
                    }
                }
            }
            callback?.onSuccess(array.toString())
            // The buffer is released only after its contents have been copied into the JSON string
            // handed to the callback.
            achievementBuffer.release()
        }
    }

    /**
     * 展示成就列表
     *
     * @param activity 当前调用Activity
     * @param callback 回调，代表是否有资格展示
     * @param achievementCallback 回调展示的结果
     */
    @JvmStatic
    fun showAchievements(
        activity: Activity,
        callback: OnSdkCallback<Boolean>?,
        achievementCallback: OnSdkSingleCallback<Int>?
    ) {
        val account = GoogleSignIn.getLastSignedInAccount(activity)
        if (account == null) {
            LogUtils.d("showAchievement failed, login google first.")
            callback?.onFailed(10011, "Login google games first.")
            return
        }
        // Success on the first callback means the screen was launched, not closed; the final
        // result arrives later through achievementCallback.
        Games.getAchievementsClient(activity, account)
            .achievementsIntent.addOnCompleteListener {
                onAchievementsIntentComplete(callback, achievementCallback, activity, it)
            }
    }

    private fun onAchievementsIntentComplete(
        callback: OnSdkCallback<Boolean>?,
        achievementCallback: OnSdkSingleCallback<Int>?,
        context: Activity, task: Task<Intent>
    ) {
        if (!task.isSuccessful) {
            callback?.onFailed(-1, task.exception?.message)
            return
        }
        // The pending callback must be set before the activity starts, so the result listener can
        // find it.
        pendingAchievementCallback = achievementCallback
        LogUtils.d("showAchievement, GoogleGamesService is added: ${resultFragment.isAdded}")
        // The fragment is added only when it is not already attached. Executing the transaction at
        // once attaches it before startActivityForResult, which needs an attached fragment.
        if (!resultFragment.isAdded) {
            val fragmentManager = context.fragmentManager
            fragmentManager.beginTransaction().add(resultFragment, "GoogleGamesService")
                .commitAllowingStateLoss()
            fragmentManager.executePendingTransactions()
        }
        resultFragment.startActivityForResult(task.result, REQUEST_CODE_ACHIEVEMENT)
        callback?.onSuccess(true)

    }

    /**
     * 上传排行榜成绩
     *
     * @param context Context
     * @param leaderBoardId Leader board ID
     * @param score Score
     * @param callback 回调
     */
    @JvmStatic
    fun submitLeaderBoardScore(
        context: Context,
        leaderBoardId: String,
        score: Long,
        callback: OnSdkCallback<Boolean>?
    ) {
        val account = GoogleSignIn.getLastSignedInAccount(context)
        if (account == null) {
            LogUtils.d("submitLeaderBoard failed, login google first.")
            callback?.onFailed(10011, "Login google games first.")
            return
        }
        // Reports only whether the submission task succeeded, not any details of the score.
        Games.getLeaderboardsClient(context, account)
            .submitScoreImmediate(leaderBoardId, score)
            .addOnCompleteListener {
                if (!it.isSuccessful) {
                    callback?.onFailed(-1, it.exception?.message)
                } else {
                    callback?.onSuccess(true)
                }
            }
    }


    /**
     * 展示排行榜
     *
     * @param context Activity 当前调用Activity
     * @param leaderBoardId 要跳转到哪个Leader board界面。若传null或空则跳转到所有Leader board界面。
     * @param timeSpan 时间范围
     * @param collection 进入哪个Leader board集合
     * @param callback 回调，代表是否有资格展示
     * @param leaderBoardCallback 回调展示的结果
     */
    @JvmStatic
    fun showLeaderBoard(
        context: Activity,
        leaderBoardId: String?,
        timeSpan: Int, collection: Int,
        callback: OnSdkCallback<Boolean>?,
        leaderBoardCallback: OnSdkSingleCallback<Int>?
    ) {
        val account = GoogleSignIn.getLastSignedInAccount(context)
        if (account == null) {
            LogUtils.d("showLeaderBoard failed, login google first.")
            callback?.onFailed(10011, "Login google games first.")
            return
        }
        (if (leaderBoardId.isNullOrBlank()) {
            Games.getLeaderboardsClient(context, account).allLeaderboardsIntent
        } else {
            Games.getLeaderboardsClient(context, account)
                .getLeaderboardIntent(leaderBoardId, timeSpan, collection)
        }).addOnCompleteListener {
            onLeaderboardIntentComplete(callback, leaderBoardCallback, context, it)
        }
    }

    private fun onLeaderboardIntentComplete(
        callback: OnSdkCallback<Boolean>?,
        leaderboardCallback: OnSdkSingleCallback<Int>?, context: Activity,
        task: Task<Intent>
    ) {
        if (!task.isSuccessful) {
            callback?.onFailed(-1, task.exception?.message)
            return
        }
        // Same launch sequence as the achievements screen, keyed by REQUEST_CODE_LEADER so the
        // listener sends the result to this callback.
        pendingLeaderboardCallback = leaderboardCallback
        LogUtils.d("showLeaderBoard, GoogleGamesService is added: ${resultFragment.isAdded}")
        if (!resultFragment.isAdded) {
            val fragmentManager = context.fragmentManager
            fragmentManager.beginTransaction().add(resultFragment, "GoogleGamesService")
                .commitAllowingStateLoss()
            fragmentManager.executePendingTransactions()
        }
        resultFragment.startActivityForResult(task.result, REQUEST_CODE_LEADER)
        callback?.onSuccess(true)
    }

}
