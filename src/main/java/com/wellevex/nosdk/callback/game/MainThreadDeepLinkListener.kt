/*
 * Posts each caught deep-link payload through ThreadHelper.postGameMainThread and then passes it
 * unchanged to the optional wrapped listener; a null listener means the data is dropped.
 */
package com.wellevex.nosdk.callback.game

import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.bean.DeepLinkData
import com.wellevex.nosdk.callback.OnDeepLinkListener

class MainThreadDeepLinkListener(private val listener: OnDeepLinkListener?) : OnDeepLinkListener {
    override fun onCatchDeepLinkData(data: DeepLinkData) {
        ThreadHelper.postGameMainThread(Runnable {
            notifyDeepLink(data)
        })
    }

    private fun notifyDeepLink(data: DeepLinkData) {
        listener?.onCatchDeepLinkData(data)
    }
}
