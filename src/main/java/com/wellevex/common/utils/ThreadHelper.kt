package com.wellevex.common.utils

import android.os.Handler
import android.os.Looper
import kotlin.jvm.JvmStatic

/**
 * The game main thread is the app's main looper: posted work runs there in order.
 */
object ThreadHelper {
    @JvmStatic
    fun postGameMainThread(runnable: Runnable) {
        Handler(Looper.getMainLooper()).post(runnable)
    }
}
