/*
 * MovieListResult only namespaces Movie; it holds no fields and does not implement BaseResult.
 */
package jp.zenvolix.aeon_okaimono.webapi.result

class MovieListResult {

    data class Movie(
        var movieId: Int,
        var title: String?,
        var image: String?,
        var youtubeId: String?,
        var sort: Int?
    )
}
