/*
 * Base for loaders that copy server data into the local database only when it has changed. Each
 * data type, optionally split by subType, has one data version record holding the version string,
 * path and time of the last load. Subclasses call isChanged with the server's version, fetch only
 * when it returns true, and finish with saveDataVersion.
 */
package jp.zenvolix.aeon_okaimono.webapi

import android.content.Context
import java.util.Date
import jp.zenvolix.aeon_okaimono.db.AppDatabase

abstract class AbstractLoader(val context: Context, val client: WebAPIClient) {
    protected val db = AppDatabase.getDatabase(context)

    /**
     * 指定されたデータ種別に対し、更新対象のデータが存在するかを判定する
     */
    protected fun isChanged(type: Int, version: String): Boolean {
        val dataVersion = db.dataVersionDao().loadByType(type)
        // A missing record means the data was never loaded. Any differing string counts as
        // changed, whether it is newer or not.
        return dataVersion == null || dataVersion.version != version
    }

    /**
     * 指定されたデータ種別に対し、更新対象のデータが存在するかを判定する
     */
    protected fun isChanged(type: Int, subType: String, version: String): Boolean {
        val dataVersion = db.dataVersionDao().loadByTypeAndSubType(type, subType)
        return dataVersion == null || dataVersion.version != version
    }

    /**
     * 指定されたデータ種別に対し、前回の更新日時を取得する
     */
    protected fun getLastUpdate(type: Int): Date? {
        val dataVersion = db.dataVersionDao().loadByType(type)
        return dataVersion?.lastUpdate
    }

    /**
     * 指定されたデータ種別に対し、前回の更新日時を取得する
     */
    protected fun getLastUpdate(type: Int, subType: String): Date? {
        val dataVersion = db.dataVersionDao().loadByTypeAndSubType(type, subType)
        return dataVersion?.lastUpdate
    }

    /**
     * 指定されたデータ種別に対し、バージョンを保存する
     */
    protected fun saveDataVersion(type: Int, subType: String?, version: String?, path: String?, lastUpdate: Date) {
        db.dataVersionDao().save(type, subType, version, path, lastUpdate)
    }

    /**
     * JSONのFullURLからJSON取得メソッドで利用可能なJSON相対パスを取得する。
     *
     * @param path JSON項目で取得したFullURL
     * @return JSON取得メソッドで利用可能な相対パス
     */
    protected fun getRelativeJsonPath(path: String): String {
        val baseUrl = HostSettings.storeApiBaseUrl
        // For a path made of the base URL followed by beacon.json, the result is beacon.json; a
        // path from another host comes back unchanged.
        return if (path.startsWith(baseUrl)) path.substring(baseUrl.length) else path
    }
}
