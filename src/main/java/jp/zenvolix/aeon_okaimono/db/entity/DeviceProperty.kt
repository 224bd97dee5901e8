package jp.zenvolix.aeon_okaimono.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Key/value settings of this device, e.g. "device_key", "secret_key", "firebase_token".
 */
@Entity
data class DeviceProperty(
        @PrimaryKey var propertyKey: String,  // キー(PK)
        var propertyValue: String             // 値
)
