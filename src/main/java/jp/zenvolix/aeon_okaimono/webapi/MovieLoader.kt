/*
 * Checks the movie version entry for one corporation code and throws InvalidResponseException when
 * the entry, its version or its path is missing. When isChanged reports a new version, it
 * downloads the movie list and, in one transaction, clears the movie table, inserts the new rows
 * and saves the version under data key 3 with the corporation code.
 */
package jp.zenvolix.aeon_okaimono.webapi

import android.content.Context

import java.util.Date

import jp.zenvolix.aeon_okaimono.db.entity.Movie
import jp.zenvolix.aeon_okaimono.webapi.error.InvalidResponseException

class MovieLoader(context: Context, client: WebAPIClient) : AbstractLoader(context, client) {

    suspend fun loadIfNeeded(corporationCode: String): Boolean {
        val versionResult = client.movieVersion()

        val version = versionResult.getJsonVersion(corporationCode)
                ?: throw InvalidResponseException("store object is null")

        val jsonVersion = version.jsonVersion
        val jsonPath = version.jsonPath

        if (jsonVersion == null || jsonPath == null) {
            throw InvalidResponseException("version and path is required")
        }

        // The version is compared per corporation code, so each code is refreshed on its own
        // schedule.
        if (!isChanged(3, corporationCode, jsonVersion)) {
            return false
        }

        // HTTP errors are not caught here and go to the caller, unlike InitLoader and StoreLoader.
        val movieList = client.movieList(getRelativeJsonPath(jsonPath))

        val dao = db.movieDao()

        db.runInTransaction {
            dao.deleteAll()

            for (movie in movieList) {
                dao.insert(Movie(corporationCode, movie))
            }

            saveDataVersion(3, corporationCode, jsonVersion, jsonPath, Date())
        }

        return true
    }

}
