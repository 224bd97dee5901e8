/*
 * Reads and writes key/value pairs in the DeviceProperty table through Room. saveProperty looks
 * the key up with loadByKey, then inserts or updates. The device-key and secret-key helpers each
 * make two calls inside one @Transaction, so a failure on the second rolls back the first.
 */
package jp.zenvolix.aeon_okaimono.db.dao

import androidx.room.*
import jp.zenvolix.aeon_okaimono.db.entity.DeviceProperty

@Dao
interface DevicePropertyDao {
    @Insert
    fun insert(entity: DeviceProperty)

    @Delete
    fun delete(entity: DeviceProperty)

    @Update
    fun update(entity: DeviceProperty)

    /**
     * プロパティを保存する（既存のキーは値を上書きする）
     */
    @Transaction
    fun saveProperty(propertyKey: String, propertyValue: String): DeviceProperty {
        val property = DeviceProperty(propertyKey, propertyValue)
        // A null lookup picks insert and any found row picks update; both paths return the
        // DeviceProperty built above.
        if (loadByKey(propertyKey) == null) {
            insert(property)
        } else {
            update(property)
        }
        return property
    }

    /**
     * デバイスキーとシークレットキーを保存する
     */
    @Transaction
    fun saveDeviceKeyAndSecretKey(key: String, secret: String) {
        saveProperty("device_key", key)
        saveProperty("secret_key", secret)
    }

    /**
     * デバイスキーとシークレットキーを削除する
     */
    @Transaction
    fun deleteDeviceKeyAndSecretKey() {
        delete("device_key")
        delete("secret_key")
    }

    /**
     * プロパティの値を取得する（未保存ならnull）
     */
    fun getValue(key: String): String? {
        return loadByKey(key)?.propertyValue
    }

    @Query("delete from DeviceProperty where propertyKey=:key")
    fun delete(key: String)

    @Query("select * from DeviceProperty where propertyKey=:key")
    fun loadByKey(key: String): DeviceProperty?
}
