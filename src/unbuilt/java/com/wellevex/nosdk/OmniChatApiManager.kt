/*
 * Holds one ChatClient for the whole process and forwards calls to it, wrapping each app-facing
 * listener or callback in an adapter before handing it over. init must run first: until then
 * chatClient is null, and every other method quietly does nothing through safe calls. Both login
 * overloads build a LoginParam from the stored user and the game config. Without a stored user,
 * they log an error and pass null to loginChat. Chat BI events are routed to BiEventReporter
 * through the nested listener.
 */
package com.wellevex.nosdk

import android.content.Context
import com.wellevex.common.utils.LogUtils
import com.wellevex.nosdk.bean.ChatLoginParam
import com.wellevex.nosdk.bi.BiEventReporter
import com.wellevex.nosdk.callback.chat.ConnectStateListenerAdapter
import com.wellevex.nosdk.callback.chat.ContactListListenerAdapter
import com.wellevex.nosdk.callback.chat.EventCallbackAdapter
import com.wellevex.nosdk.callback.chat.MessageReceiveListenerAdapter
import com.wellevex.nosdk.callback.chat.SendMsgCallbackAdapter
import com.wellevex.nosdk.chat.ChatClient
import com.wellevex.nosdk.chat.bean.ChatConfig
import com.wellevex.nosdk.chat.bean.ContactItem
import com.wellevex.nosdk.chat.bean.JoinWorldRoomParam
import com.wellevex.nosdk.chat.bean.LoginParam
import com.wellevex.nosdk.chat.bean.Message
import com.wellevex.nosdk.chat.bean.QueryWorldRoomListResult
import com.wellevex.nosdk.chat.bean.SendMsgParam
import com.wellevex.nosdk.chat.bi.OnChatBILogEventListener
import com.wellevex.nosdk.chat.callback.OnEventCallback
import com.wellevex.nosdk.chat.callback.OnSendMsgCallback
import com.wellevex.nosdk.chat.listener.OnConnectStateChangedListener
import com.wellevex.nosdk.chat.listener.OnContactListChangedListener
import com.wellevex.nosdk.chat.listener.OnMessageReceiveListener
import com.wellevex.nosdk.config.GameConfig
import com.wellevex.nosdk.data.UserDataStore
import kotlin.jvm.JvmStatic

object OmniChatApiManager {
    private var chatClient: ChatClient? = null

    fun init(context: Context) {
        LogUtils.d("init chat client")
        // Each init call builds a new client and replaces the previous reference.
        chatClient = ChatClient()
        // The local database is keyed with GameConfig.gameKey, and API requests time out after
        // 20000 ms, that is 20 seconds.
        chatClient!!.init(context, ChatConfig.Builder().setDatabaseAESKey(GameConfig.gameKey).setApiRequestTimeoutMills(20000).build())
        chatClient?.setChatBILogEventListener(BiLogEventListener())
    }

    fun login(param: ChatLoginParam) {
        // also returns the non-null user, so the ?: branch runs only when getUser returns null,
        // not when chatClient is null.
        UserDataStore.getInstance().getUser()?.also { user ->
            chatClient?.loginChat(
                LoginParam().apply {
                    gameId = GameConfig.gameId.toString()
                    userId = user.accountId
                    noSdkToken = user.token
                    // Only this overload passes worldAllot; the no-argument login leaves
                    // LoginParam's own value in place.
                    worldAllot = param.worldAllot
                })
        } ?: kotlin.run {
            LogUtils.e("Login first.")
            chatClient?.loginChat(null)
        }
    }

    fun logout() {
        chatClient?.logoutChat()
    }

    fun setConnectStateChangedListener(listener: OnConnectStateChangedListener) {
        // If called before init, the listener is dropped, because chatClient is still null.
        chatClient?.setOnConnectStateChangedListener(ConnectStateListenerAdapter(listener))
    }

    fun setMessageReceiveListener(listener: OnMessageReceiveListener) {
        chatClient?.setOnMessageReceiveListener(MessageReceiveListenerAdapter(listener))
    }

    fun setContactListChangedListener(listener: OnContactListChangedListener) {
        chatClient?.setOnContactListChangedListener(ContactListListenerAdapter(listener))
    }

    fun removeLocalMessage(msgId: Int) {
        chatClient?.deleteLocalMessage(msgId)
    }

    fun sendMsg(param: SendMsgParam, callback: OnSendMsgCallback) {
        chatClient?.sendMsg(param, SendMsgCallbackAdapter(callback))
    }

    /**
     * The dialogue ID, anchor message ID, direction flag and count are passed through unchanged;
     * only the callback is wrapped.
     */
    fun queryMessageHistory(dialogueID: String, queryMsgID: String, forward: Boolean, count: Int, callback: OnEventCallback<List<Message>>) {
        chatClient?.queryMessageHistory(dialogueID, queryMsgID, forward, count, EventCallbackAdapter(callback))
    }

    fun markContactHaveRead(dialogueID: String) {
        chatClient?.markContactHaveRead(dialogueID)
    }

    fun joinWorldRoom(param: JoinWorldRoomParam?, callback: OnEventCallback<String>) {
        chatClient?.joinWorldRoom(param, EventCallbackAdapter(callback))
    }

    fun changeWorldRoom(joinWorldRoomParam: JoinWorldRoomParam, callback: OnEventCallback<String>) {
        chatClient?.changeWorldRoom(joinWorldRoomParam, EventCallbackAdapter(callback))
    }

    fun queryWorldRoomList(pageIndex: Int, pageSize: Int, callback: OnEventCallback<QueryWorldRoomListResult>) {
        chatClient?.queryWorldRoomList(pageIndex, pageSize, EventCallbackAdapter(callback))
    }

    fun getContactList(callback: OnEventCallback<List<ContactItem>>) {
        chatClient?.getContactList(EventCallbackAdapter(callback))
    }

    /**
     * Same as login(param), but without setting worldAllot.
     */
    fun login() {
        UserDataStore.getInstance().getUser()?.also { user ->
            chatClient?.loginChat(
                LoginParam().apply {
                    gameId = GameConfig.gameId.toString()
                    userId = user.accountId
                    noSdkToken = user.token
                })
        } ?: kotlin.run {
            LogUtils.e("Login first.")
            chatClient?.loginChat(null)
        }
    }

    @JvmStatic
    fun getInstance(): OmniChatApiManager {
        return this
    }

    /**
     * Forwards each event type and its map, which may be null, to BiEventReporter unchanged.
     */
    class BiLogEventListener : OnChatBILogEventListener {
        override fun onLogEvent(logType: String, map: Map<String, Any>?) {
            BiEventReporter.report(logType, map)
        }
    }


}
