/*
 * Reads the store version entry, validates its version and path, and compares them under data key
 * 2. On a change it downloads the store list and, in one transaction, clears the store table,
 * inserts every store and saves the new version.
 */
package jp.zenvolix.aeon_okaimono.webapi

import android.content.Context

import java.util.Date

import jp.zenvolix.aeon_okaimono.db.entity.Store
import jp.zenvolix.aeon_okaimono.webapi.error.InvalidResponseException
import jp.zenvolix.aeon_okaimono.webapi.result.StoreListResult

import retrofit2.HttpException

class StoreLoader(context: Context, client: WebAPIClient) : AbstractLoader(context, client) {


    suspend fun loadIfNeeded(): Boolean {
        val versionResult = client.storeVersion()

        val storeVersion = versionResult.store ?: throw InvalidResponseException("store object is null")

        val jsonVersion = storeVersion.jsonVersion
        val jsonPath = storeVersion.jsonPath

        if (jsonVersion == null || jsonPath == null) {
            throw InvalidResponseException("version and path is required")
        }

        // Unlike movies, the version has no corporation code, so one version covers every store.
        if (!isChanged(2, jsonVersion)) {
            return false
        }

        val storeList: List<StoreListResult.Store>
        // A failed list download is tolerated only when stores are already stored. It returns
        // false without saving the version, so the next call tries again.
        try {
            storeList = client.storeList(getRelativeJsonPath(jsonPath))
        } catch (e: HttpException) {
            // 店舗取得に失敗したが、DBに店舗があれば大丈夫
            if (db.storeDao().count() > 0) {
                return false
            }

            // With an empty store table there is no usable data, so the HTTP error goes to the
            // caller.
            throw e
        }

        val dao = db.storeDao()
        db.runInTransaction {
            dao.deleteAll()

            for (store in storeList) {
                dao.insert(Store(store))
            }

            saveDataVersion(2, null, jsonVersion, jsonPath, Date())
        }

        return true
    }

}
