package com.wellevex.common.utils

import kotlin.jvm.JvmStatic

object ClassCheckUtils {
    /**
     * True when the class can be found on the class path; the class is not initialised.
     */
    @JvmStatic
    fun classIsExist(className: String): Boolean {
        return try {
            Class.forName(className, false, ClassCheckUtils::class.java.classLoader)
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }
}
