/*
 * Generic interface with no methods; OnCreateGuestIdListener uses it with String.
 */
package com.wellevex.nosdk.callback

interface OnSdkCallback<T>
