/*
 * Generic outcome callback: onFailed gets a code and message, onSuccess the value.
 */
package com.wellevex.nosdk.chat.callback

interface OnEventCallback<T> {
    fun onFailed(code: Int, msg: String)

    fun onSuccess(t: T)
}
