// Stand-in for the marketing SDK's content card (com.braze.models.cards.Card). Runs and tests build
// cards with the plain constructor and hand them to Braze.addContentCardsForTest.
package com.braze.models.cards

import com.braze.enums.CardType

open class Card(
    val id: String,
    val extras: Map<String, String> = emptyMap(),
    /** 作成日時(エポック秒) */
    val created: Long = System.currentTimeMillis() / 1000L
) {
    open val cardType: CardType
        get() = CardType.DEFAULT

    open val url: String?
        get() = null

    var viewed: Boolean = false

    var isClicked: Boolean = false
        private set

    fun logImpression(): Boolean {
        viewed = true
        return true
    }

    fun logClick(): Boolean {
        isClicked = true
        return true
    }
}
