/*
 * Declares an empty class that OnDeepLinkListener receives in onCatchDeepLinkData.
 */
package com.wellevex.nosdk.bean

class DeepLinkData
