/*
 * Holds a condition group name, an optional device model list and two optional memory values.
 */
package com.wellevex.ad.bean

class AdLocalLaunchControlConditionBean {
    /**
     * 对应的设备库
     */
    var conditionGroup: String = ""
    var deviceModel: List<String>? = null
    var memoryRight: Float? = null
    var memoryLeft: Float? = null
}
