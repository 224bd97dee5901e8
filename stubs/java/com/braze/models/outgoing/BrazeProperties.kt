// Stand-in for the marketing SDK's event properties (com.braze.models.outgoing.BrazeProperties).
package com.braze.models.outgoing

class BrazeProperties {
    /** 追加されたプロパティ(テスト確認用) */
    val properties: MutableMap<String, Any?> = LinkedHashMap()

    fun addProperty(key: String, value: Any?): BrazeProperties {
        properties[key] = value
        return this
    }
}
