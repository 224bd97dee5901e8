package jp.zenvolix.aeon_okaimono.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import jp.zenvolix.aeon_okaimono.webapi.result.BeaconUUIDResult

/**
 * The whole UUID list is one row, stored comma-joined in a single column (see Converters), so the
 * table holds one row after each load.
 */
@Entity
data class BeaconUUID(
        @PrimaryKey var uuid: List<String>    // ビーコンUUID一覧
) {
    constructor(beaconUUID: BeaconUUIDResult.BeaconUUID) : this(
            uuid = beaconUUID.beacon_uuids)
}
