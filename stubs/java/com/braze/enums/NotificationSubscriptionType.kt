// Stand-in for the marketing SDK's subscription state enum (com.braze.enums.NotificationSubscriptionType).
package com.braze.enums

enum class NotificationSubscriptionType {
    OPTED_IN, SUBSCRIBED, UNSUBSCRIBED
}
