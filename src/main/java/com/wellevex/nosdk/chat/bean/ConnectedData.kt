/*
 * Empty class that OnConnectStateChangedListener passes to onConnected.
 */
package com.wellevex.nosdk.chat.bean

class ConnectedData
