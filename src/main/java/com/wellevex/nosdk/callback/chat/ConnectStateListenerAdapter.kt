/*
 * Forwards the three connection-state callbacks to an optional listener by posting each one as a
 * Runnable through ThreadHelper.postGameMainThread, so the listener is invoked from that helper's
 * queue rather than the caller's thread. Arguments pass through unchanged, and with a null
 * listener the posted Runnable does nothing.
 */
package com.wellevex.nosdk.callback.chat

import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.chat.bean.ConnectedData
import com.wellevex.nosdk.chat.listener.OnConnectStateChangedListener

/**
 * @features 连接状态回调适配器
 */
class ConnectStateListenerAdapter(private val listener: OnConnectStateChangedListener?) :
    OnConnectStateChangedListener {
    override fun onConnectFailed(code: Int, msg: String) {
        ThreadHelper.postGameMainThread(Runnable { notifyConnectFailed(code, msg) })
    }

    override fun onConnected(data: ConnectedData) {
        ThreadHelper.postGameMainThread(Runnable { notifyConnected(data) })
    }

    override fun onDisconnected(cause: Int) {
        ThreadHelper.postGameMainThread(Runnable { notifyDisconnected(cause) })
    }

    private fun notifyConnectFailed(code: Int, msg: String) {
        listener?.onConnectFailed(code, msg)
    }

    private fun notifyConnected(data: ConnectedData) {
        listener?.onConnected(data)
    }

    private fun notifyDisconnected(cause: Int) {
        listener?.onDisconnected(cause)
    }
}
