// Stand-in for the marketing SDK's user (com.braze.BrazeUser): keeps the attributes it is given in
// memory. Setters exist both as calls (setEmail(...)) and as properties (email = ...).
package com.braze

import android.util.Log
import com.braze.enums.Gender
import com.braze.enums.NotificationSubscriptionType
import java.util.concurrent.ConcurrentHashMap

class BrazeUser internal constructor(val userId: String?) {

    /** 設定された属性(テスト確認用) */
    val attributes: MutableMap<String, Any?> = ConcurrentHashMap()

    var email: String? = null
        @JvmName("assignEmail") set

    var gender: Gender? = null
        @JvmName("assignGender") set

    var emailNotificationSubscriptionType: NotificationSubscriptionType? = null
        @JvmName("assignEmailNotificationSubscriptionType") set

    var pushNotificationSubscriptionType: NotificationSubscriptionType? = null
        @JvmName("assignPushNotificationSubscriptionType") set

    /**
     * Any value is accepted here and true is always returned, whereas the SDK rejects a malformed
     * address and returns false.
     */
    fun setEmail(email: String?): Boolean {
        this.email = email
        return true
    }

    fun setGender(gender: Gender): Boolean {
        this.gender = gender
        return true
    }

    fun setEmailNotificationSubscriptionType(type: NotificationSubscriptionType): Boolean {
        emailNotificationSubscriptionType = type
        return true
    }

    fun setPushNotificationSubscriptionType(type: NotificationSubscriptionType): Boolean {
        pushNotificationSubscriptionType = type
        return true
    }

    fun setCustomAttribute(key: String, value: String): Boolean = put(key, value)
    fun setCustomAttribute(key: String, value: Int): Boolean = put(key, value)
    fun setCustomAttribute(key: String, value: Long): Boolean = put(key, value)
    fun setCustomAttribute(key: String, value: Boolean): Boolean = put(key, value)
    fun setCustomAttribute(key: String, value: Double): Boolean = put(key, value)

    fun setCustomAttributeArray(key: String, values: Array<String>?): Boolean = put(key, values?.toList())

    private fun put(key: String, value: Any?): Boolean {
        Log.d("BrazeUser", "setCustomAttribute: $key=$value")
        if (value == null) attributes.remove(key) else attributes[key] = value
        return true
    }
}
