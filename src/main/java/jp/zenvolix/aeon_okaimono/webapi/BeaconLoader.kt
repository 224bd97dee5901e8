/*
 * Keeps the local beacon UUID table in step with the server. It asks for the beacon version, and
 * only when that differs from the stored one does it fetch the UUID list, replace the table and
 * record the new version.
 */
package jp.zenvolix.aeon_okaimono.webapi

import android.content.Context
import android.util.Log
import java.util.Date
import jp.zenvolix.aeon_okaimono.db.entity.BeaconUUID
import jp.zenvolix.aeon_okaimono.webapi.error.APIException

class BeaconLoader(context: Context, client: WebAPIClient) : AbstractLoader(context, client) {
    companion object {
        private const val DATA_TYPE = 5
    }

    suspend fun loadIfNeeded(): Boolean {
        try {
            val version = client.beaconVersion()
            val jsonVersion = version.beacon.jsonVersion!!
            // The && skips load when nothing changed, so false means either no change or a failed
            // load.
            return isChanged(DATA_TYPE, jsonVersion) && load(jsonVersion, version.beacon.jsonPath!!)
        } catch (e: APIException) {
            Log.d(BeaconLoader::class.java.simpleName, e.message.toString())
        }
        return false
    }

    suspend fun load(version: String, path: String): Boolean {
        try {
            val uuids = client.beaconUUIDList(getRelativeJsonPath(path))

            // The delete, the insert and the version save commit together, so a failure leaves
            // both the old UUIDs and the old version.
            db.runInTransaction {
                val beaconUUIDDao = db.beaconUUIDDao()
                beaconUUIDDao.deleteAll()
                beaconUUIDDao.insert(BeaconUUID(uuids))

                saveDataVersion(DATA_TYPE, null, version, path, Date())
            }
            return true
        } catch (e: APIException) {
            Log.d(BeaconLoader::class.java.simpleName, e.message.toString())
        }
        return false
    }
}
