// Stand-in for the marketing SDK's content card action listener
// (com.braze.ui.contentcards.listeners.IContentCardsActionListener).
package com.braze.ui.contentcards.listeners

import android.content.Context
import com.braze.models.cards.Card

interface IContentCardsActionListener {
    fun onContentCardDismissed(context: Context, card: Card) {}
}
