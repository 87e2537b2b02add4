/*
 * Defers guest-id creation requests through ThreadHelper.postGameMainThread, passing the caller's
 * OnSdkCallback unchanged to the wrapped listener; with a null listener that callback is never
 * invoked here.
 */
package com.wellevex.nosdk.callback.game

import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.callback.OnCreateGuestIdListener
import com.wellevex.nosdk.callback.OnSdkCallback

/**
 *
 * @desc 在主线程执行的回调
 *
 */
class MainThreadGuestIdListener(private val listener: OnCreateGuestIdListener?) : OnCreateGuestIdListener {
    override fun onCreateGuestId(callback: OnSdkCallback<String>) {
        ThreadHelper.postGameMainThread(Runnable {
            notifyGuestIdCreated(callback)
        })
    }

    private fun notifyGuestIdCreated(callback: OnSdkCallback<String>) {
        listener?.onCreateGuestId(callback)
    }
}
