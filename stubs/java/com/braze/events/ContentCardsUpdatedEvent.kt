// Stand-in for the marketing SDK's content-cards update event (com.braze.events.ContentCardsUpdatedEvent).
package com.braze.events

import com.braze.models.cards.Card

class ContentCardsUpdatedEvent(val allCards: List<Card>) {
    val cardCount: Int
        get() = allCards.size

    val isEmpty: Boolean
        get() = allCards.isEmpty()
}
