/*
 * Downloads the init JSON and, in one database transaction, replaces the top images, saves
 * social-link URLs for three corporation codes, and records the version under data key 1.
 * loadIfNeeded only calls load when isChanged reports a new version for key 1, and getLastUpdate
 * reads the timestamp that load saves with that key, so all three methods must keep using the same
 * key.
 */
package jp.zenvolix.aeon_okaimono.webapi

import android.content.Context

import java.util.Date

import jp.zenvolix.aeon_okaimono.db.entity.Member.CorporationCode
import jp.zenvolix.aeon_okaimono.db.entity.SnsUrl
import jp.zenvolix.aeon_okaimono.db.entity.TopImage
import jp.zenvolix.aeon_okaimono.webapi.result.InitResult

import retrofit2.HttpException

class InitLoader(context: Context, client: WebAPIClient) : AbstractLoader(context, client) {

    suspend fun load(version: String, path: String): Boolean {
        val result: InitResult

        // An HttpException returns false before the database is touched, so the stored data stays
        // as it was; any other exception goes to the caller.
        try {
            result = client.init(getRelativeJsonPath(path))
        } catch (e: HttpException) {
            return false
        }

        // Deleting and re-inserting inside one transaction means the old and new rows are never
        // both missing when the work commits, and a failure rolls everything back, the version
        // record included.
        db.runInTransaction {
            val topList = result.top

            // top
            if (topList != null) {
                val dao = db.topImageDao()
                dao.deleteAll()
                for (item in topList) {
                    dao.insert(TopImage(item))
                }
            }

            val snsDao = db.snsUrlDao()
            val sns = result.sns
            // Each link block is optional, and a null block keeps whatever URLs were saved earlier
            // for that corporation code.
            if (sns != null) {
                snsDao.save(SnsUrl.TYPE_FACEBOOK, CorporationCode.AEON_RETAIL, sns.facebook)
                snsDao.save(SnsUrl.TYPE_TWITTER, CorporationCode.AEON_RETAIL, sns.twitter)
                snsDao.save(SnsUrl.TYPE_INSTAGRAM, CorporationCode.AEON_RETAIL, sns.instagram)
                snsDao.save(SnsUrl.TYPE_LINE, CorporationCode.AEON_RETAIL, sns.line)
            }

            val sns5200 = result.sns5200
            if (sns5200 != null) {
                snsDao.save(SnsUrl.TYPE_FACEBOOK, CorporationCode.AEON_HOKKAIDO, sns5200.facebook)
                snsDao.save(SnsUrl.TYPE_TWITTER, CorporationCode.AEON_HOKKAIDO, sns5200.twitter)
                snsDao.save(SnsUrl.TYPE_INSTAGRAM, CorporationCode.AEON_HOKKAIDO, sns5200.instagram)
                snsDao.save(SnsUrl.TYPE_LINE, CorporationCode.AEON_HOKKAIDO, sns5200.line)
            }

            val sns1000 = result.sns1000
            if (sns1000 != null) {
                snsDao.save(SnsUrl.TYPE_FACEBOOK, CorporationCode.AEON_RYUKYU, sns1000.facebook)
                snsDao.save(SnsUrl.TYPE_TWITTER, CorporationCode.AEON_RYUKYU, sns1000.twitter)
                snsDao.save(SnsUrl.TYPE_INSTAGRAM, CorporationCode.AEON_RYUKYU, sns1000.instagram)
                snsDao.save(SnsUrl.TYPE_LINE, CorporationCode.AEON_RYUKYU, sns1000.line)
            }

            // The version is saved inside the same transaction, so it only advances when the data
            // it describes was written.
            saveDataVersion(1, null, version, path, Date())
        }

        return true
    }

    /**
     * A false result means either that the version has not changed or that load hit an HTTP error,
     * and callers cannot tell the two apart.
     */
    suspend fun loadIfNeeded(version: String, path: String): Boolean {
        return if (!isChanged(1, version)) {
            false
        } else load(version, path)

    }

    fun getLastUpdate(): Date? {
        return getLastUpdate(1)
    }

}
