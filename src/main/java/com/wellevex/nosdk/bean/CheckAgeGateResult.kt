/*
 * Declares an empty class that OnCheckAgeGateListener receives as its result.
 */
package com.wellevex.nosdk.bean

class CheckAgeGateResult
