/*
 * Loads movies only if needed, keyed by the member's corporation code.
 */
package jp.zenvolix.aeon_okaimono.app.activity

import jp.zenvolix.aeon_okaimono.webapi.MovieLoader

suspend fun loadMovieIfNeeded(
    movieLoader: MovieLoader,
    activity: SplashActivity
): Boolean {
    // Both assertions throw NullPointerException when member or corporationCode is null.
    val corporationCode = activity.member!!
        .corporationCode!!
    return movieLoader.loadIfNeeded(corporationCode)
}
