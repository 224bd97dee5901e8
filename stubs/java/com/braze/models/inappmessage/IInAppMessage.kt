// Stand-in for the marketing SDK's in-app message model (com.braze.models.inappmessage.IInAppMessage).
package com.braze.models.inappmessage

interface IInAppMessage {
    val message: String?
    val extras: Map<String, String>
}
