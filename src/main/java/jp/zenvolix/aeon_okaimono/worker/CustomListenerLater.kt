/*
 * Braze calls beforeInAppMessageDisplayed before it shows an in-app message, and this listener
 * answers DISPLAY_LATER for every message, so none is shown at that point.
 */
package jp.zenvolix.aeon_okaimono.worker

import com.braze.models.inappmessage.IInAppMessage
import com.braze.ui.inappmessage.InAppMessageOperation
import com.braze.ui.inappmessage.listeners.IInAppMessageManagerListener

/**
 * アプリ内メッセージを保留するリスナー。保留したメッセージは requestDisplayInAppMessage で表示される。
 */
class CustomListenerLater : IInAppMessageManagerListener {
    override fun beforeInAppMessageDisplayed(inAppMessage: IInAppMessage): InAppMessageOperation {
        return InAppMessageOperation.DISPLAY_LATER
    }
}
