/*
 * Single-method interface whose method is passed an OnSdkCallback typed by String.
 */
package com.wellevex.nosdk.callback

interface OnCreateGuestIdListener {
    fun onCreateGuestId(callback: OnSdkCallback<String>)
}
