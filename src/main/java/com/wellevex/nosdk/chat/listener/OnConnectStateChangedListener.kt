/*
 * Connection listener: failure with code and message, ConnectedData on connect, integer cause on
 * disconnect.
 */
package com.wellevex.nosdk.chat.listener

import com.wellevex.nosdk.chat.bean.ConnectedData

interface OnConnectStateChangedListener {
    fun onConnectFailed(code: Int, msg: String)

    fun onConnected(data: ConnectedData)

    fun onDisconnected(cause: Int)
}
