/*
 * Realm model for old key-value records; key is the primary key, so each key is unique.
 */
package jp.zenvolix.aeon_okaimono.migration

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required

/**
 * 旧バージョンで使用していた us_user_data スキーマの定義。
 * 移行処理でのデータ読み取りに使用する。
 */
@Suppress("ClassName")
open class us_user_data : RealmObject() {
    @PrimaryKey
    @Required
    var key: String? = null

    @Required
    var value: String? = null
}
