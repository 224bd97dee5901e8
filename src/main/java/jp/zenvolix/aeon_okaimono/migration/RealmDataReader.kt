/*
 * Checks whether default.realm exists in the app's files directory, and reads it at schema version
 * 47, copying each us_user_data key and value into a plain map. Call hasOldDatabase first, since
 * opening Realm may create the file.
 */
package jp.zenvolix.aeon_okaimono.migration

import android.content.Context
import io.realm.Realm
import io.realm.RealmConfiguration
import java.io.File
import java.util.HashMap

/**
 * 旧バージョンのRealmデータを読み取るクラス
 */
class RealmDataReader(val context: Context) {
    
    fun hasOldDatabase(): Boolean {
        // 旧Realmファイルが存在するか確認
        val realmFile = File(context.filesDir, "default.realm")
        return realmFile.exists()
    }
    
    fun readOldUserData(): Map<String, String> {
        val userData = HashMap<String, String>()
        
        // 旧スキーマバージョン47でRealmを開く
        Realm.init(context)
        val config = RealmConfiguration.Builder()
            .schemaVersion(47)
            .build()
        
        val realm = Realm.getInstance(config)
        val results = realm.where(us_user_data::class.java).findAll()
        
        // キーまたは値がnullのレコードは読み飛ばす
        results.forEach { item ->
            val key = item.key ?: return@forEach
            val value = item.value ?: return@forEach
            userData[key] = value
        }
        // Closing here works because the map holds copied Strings rather than live Realm objects.
        realm.close()
        
        return userData
    }
}
