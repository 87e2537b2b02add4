/*
 * Re-posts an age-gate check result through ThreadHelper.postGameMainThread and only then hands it
 * to the wrapped listener; when the listener is null the posted Runnable has nothing to call.
 */
package com.wellevex.nosdk.callback.game

import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.bean.CheckAgeGateResult
import com.wellevex.nosdk.callback.OnCheckAgeGateListener

/**
 *
 * @desc 在主线程执行的回调
 *
 */
class MainThreadAgeGateListener(private val listener: OnCheckAgeGateListener?) : OnCheckAgeGateListener {
    override fun onCheckResult(checkAgeGateResult: CheckAgeGateResult) {
        ThreadHelper.postGameMainThread(Runnable {
            notifyAgeGateResult(checkAgeGateResult)
        })
    }

    private fun notifyAgeGateResult(checkAgeGateResult: CheckAgeGateResult) {
        listener?.onCheckResult(checkAgeGateResult)
    }
}
