// Stand-in for the marketing SDK's in-app message display decision (com.braze.ui.inappmessage.InAppMessageOperation).
package com.braze.ui.inappmessage

enum class InAppMessageOperation {
    DISPLAY_NOW, DISPLAY_LATER, DISCARD
}
