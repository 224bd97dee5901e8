// Stand-in for the marketing SDK's content cards UI manager
// (com.braze.ui.contentcards.managers.BrazeContentCardsManager).
package com.braze.ui.contentcards.managers

import com.braze.ui.contentcards.listeners.IContentCardsActionListener

class BrazeContentCardsManager private constructor() {

    var contentCardsActionListener: IContentCardsActionListener? = null

    companion object {
        private val instance = BrazeContentCardsManager()

        @JvmStatic
        fun getInstance(): BrazeContentCardsManager = instance
    }
}
