// Stand-in for the marketing SDK's content card type enum (com.braze.enums.CardType).
package com.braze.enums

enum class CardType {
    BANNER, CAPTIONED_IMAGE, SHORT_NEWS, TEXT_ANNOUNCEMENT, DEFAULT, CONTROL
}
