/*
 * Single-method listener that receives a List of ContactItem in onChanged.
 */
package com.wellevex.nosdk.chat.listener

import com.wellevex.nosdk.chat.bean.ContactItem

interface OnContactListChangedListener {
    fun onChanged(list: List<ContactItem>)
}
