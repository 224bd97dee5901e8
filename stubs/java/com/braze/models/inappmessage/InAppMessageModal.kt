// Stand-in for the marketing SDK's modal in-app message (com.braze.models.inappmessage.InAppMessageModal).
// Runs and tests create one and hand it to BrazeInAppMessageManager.addInAppMessage.
package com.braze.models.inappmessage

class InAppMessageModal(
    override var message: String? = null,
    override var extras: Map<String, String> = emptyMap()
) : IInAppMessage
