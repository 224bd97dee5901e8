/*
 * Tells the Braze in-app message manager to drop every message before it is shown, whatever the
 * message holds, for as long as this listener is set.
 */
package jp.zenvolix.aeon_okaimono

import com.braze.models.inappmessage.IInAppMessage
import com.braze.ui.inappmessage.InAppMessageOperation
import com.braze.ui.inappmessage.listeners.IInAppMessageManagerListener

/**
 * アプリ内メッセージを表示せずに破棄するリスナー。バーコードの表示や読み取りなど、メッセージを重ねたくない画面で使う。
 */
class CustomListenerDiscard : IInAppMessageManagerListener {
    override fun beforeInAppMessageDisplayed(inAppMessage: IInAppMessage): InAppMessageOperation {
        return InAppMessageOperation.DISCARD
    }
}
