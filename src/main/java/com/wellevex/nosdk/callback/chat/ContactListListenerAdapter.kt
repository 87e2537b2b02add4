/*
 * Wraps an optional contact-list listener and re-delivers each onChanged call through
 * ThreadHelper.postGameMainThread; the same list instance is passed along, and a null listener
 * makes the post a no-op.
 */
package com.wellevex.nosdk.callback.chat

import com.wellevex.common.utils.ThreadHelper
import com.wellevex.nosdk.chat.bean.ContactItem
import com.wellevex.nosdk.chat.listener.OnContactListChangedListener

/**
 * @features 聊天联系人列表变化监听回调适配器
 */
class ContactListListenerAdapter(private val listener: OnContactListChangedListener?) :
    OnContactListChangedListener {
    override fun onChanged(list: List<ContactItem>) {
        ThreadHelper.postGameMainThread(Runnable { notifyContactListChanged(list) })
    }

    private fun notifyContactListChanged(list: List<ContactItem>) {
        listener?.onChanged(list)
    }
}
