// Stand-in for the marketing SDK's image banner card (com.braze.models.cards.BannerImageCard).
package com.braze.models.cards

import com.braze.enums.CardType

class BannerImageCard(
    id: String,
    val imageUrl: String,
    override val url: String? = null,
    extras: Map<String, String> = emptyMap(),
    created: Long = System.currentTimeMillis() / 1000L
) : Card(id, extras, created) {
    override val cardType: CardType
        get() = CardType.BANNER
}
