/*
 * Tells the Braze in-app message manager to show each message at once, whatever the message holds,
 * for as long as this listener is set.
 */
package jp.zenvolix.aeon_okaimono

import com.braze.models.inappmessage.IInAppMessage
import com.braze.ui.inappmessage.InAppMessageOperation
import com.braze.ui.inappmessage.listeners.IInAppMessageManagerListener

/**
 * アプリ内メッセージをすぐに表示するリスナー。
 */
class CustomListenerDisplayNow : IInAppMessageManagerListener {
    override fun beforeInAppMessageDisplayed(inAppMessage: IInAppMessage): InAppMessageOperation {
        return InAppMessageOperation.DISPLAY_NOW
    }
}
