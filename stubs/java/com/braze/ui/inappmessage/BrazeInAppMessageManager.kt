// Stand-in for the marketing SDK's in-app message manager (com.braze.ui.inappmessage.BrazeInAppMessageManager):
// keeps a stack of messages and asks the custom listener before "displaying" (recording) each one.
package com.braze.ui.inappmessage

import android.util.Log
import com.braze.models.inappmessage.IInAppMessage
import com.braze.ui.inappmessage.listeners.IInAppMessageManagerListener
import java.util.concurrent.CopyOnWriteArrayList

class BrazeInAppMessageManager private constructor() {

    private val stack = ArrayDeque<IInAppMessage>()

    /** 表示されたメッセージ(テスト確認用) */
    val displayedInAppMessages: MutableList<IInAppMessage> = CopyOnWriteArrayList()

    var customInAppMessageManagerListener: IInAppMessageManagerListener? = null
        @JvmName("assignCustomInAppMessageManagerListener") set

    fun setCustomInAppMessageManagerListener(listener: IInAppMessageManagerListener?) {
        customInAppMessageManagerListener = listener
    }

    /** メッセージの到着(サーバーからのトリガーの代わり)。積んですぐ表示を試みる */
    @Synchronized
    fun addInAppMessage(inAppMessage: IInAppMessage) {
        stack.addLast(inAppMessage)
        requestDisplayInAppMessage()
    }

    /** 積まれた最新のメッセージについてリスナーに問い合わせ、表示・保留・破棄する */
    @Synchronized
    fun requestDisplayInAppMessage(): Boolean {
        val message = stack.removeLastOrNull() ?: return false
        val operation = customInAppMessageManagerListener?.beforeInAppMessageDisplayed(message)
            ?: InAppMessageOperation.DISPLAY_NOW
        when (operation) {
            // Only records the message here, whereas the SDK's manager shows the message's view in
            // the current activity.
            InAppMessageOperation.DISPLAY_NOW -> {
                Log.d("BrazeInAppMessage", "display: ${message.message}")
                displayedInAppMessages.add(message)
                return true
            }
            InAppMessageOperation.DISPLAY_LATER -> stack.addLast(message)
            InAppMessageOperation.DISCARD -> {}
        }
        return false
    }

    companion object {
        private var instance: BrazeInAppMessageManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): BrazeInAppMessageManager =
            instance ?: BrazeInAppMessageManager().also { instance = it }

        @Synchronized
        internal fun resetForTest() {
            instance = null
        }
    }
}
