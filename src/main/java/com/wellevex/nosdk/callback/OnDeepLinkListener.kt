/*
 * Single-method callback interface that delivers one DeepLinkData object to its implementer.
 */
package com.wellevex.nosdk.callback

import com.wellevex.nosdk.bean.DeepLinkData

interface OnDeepLinkListener {
    fun onCatchDeepLinkData(data: DeepLinkData)
}
