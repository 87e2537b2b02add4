/*
 * Single-method callback interface that hands its implementer one CheckAgeGateResult.
 */
package com.wellevex.nosdk.callback

import com.wellevex.nosdk.bean.CheckAgeGateResult

interface OnCheckAgeGateListener {
    fun onCheckResult(checkAgeGateResult: CheckAgeGateResult)
}
