/*
 * Generic wrapper for a single operation's result: onSuccess and onFailed are each posted through
 * ThreadHelper.postGameMainThread before reaching the optional callback, with T passed through as
 * is; a null callback drops the result.
 */
package com.wellevex.nosdk.callback.chat

import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.chat.callback.OnEventCallback

/**
 * @features 聊天操作事件回调适配器
 */
class EventCallbackAdapter<T>(private val callback: OnEventCallback<T>?) :
    OnEventCallback<T> {
    override fun onFailed(code: Int, msg: String) {
        ThreadHelper.postGameMainThread(Runnable { notifyFailed(code, msg) })
    }

    override fun onSuccess(t: T) {
        ThreadHelper.postGameMainThread(Runnable { notifySuccess(t) })
    }

    private fun notifyFailed(code: Int, msg: String) {
        callback?.onFailed(code, msg)
    }

    private fun notifySuccess(t: T) {
        callback?.onSuccess(t)
    }
}
