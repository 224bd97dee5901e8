// Stand-in for the marketing SDK's in-app message listener
// (com.braze.ui.inappmessage.listeners.IInAppMessageManagerListener).
package com.braze.ui.inappmessage.listeners

import com.braze.models.inappmessage.IInAppMessage
import com.braze.ui.inappmessage.InAppMessageOperation

interface IInAppMessageManagerListener {
    fun beforeInAppMessageDisplayed(inAppMessage: IInAppMessage): InAppMessageOperation =
        InAppMessageOperation.DISPLAY_NOW

    fun onInAppMessageClicked(inAppMessage: IInAppMessage): Boolean = false

    fun onInAppMessageDismissed(inAppMessage: IInAppMessage) {}
}
