/*
 * Room table "movie" with one row per video. Each row is built from a web API movie list entry and
 * tagged with the operating corporation code that the caller gives.
 */
package jp.zenvolix.aeon_okaimono.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import jp.zenvolix.aeon_okaimono.webapi.result.MovieListResult

@Entity(tableName = "movie")
data class Movie (
        @PrimaryKey var movieId: Int,         // 動画ID(PK)
        var corporationCode: String?,         // 運用法人コード
        var title: String?,                   // 動画タイトル
        var image: String?,                   // サムネイル画像URL
        var youtubeId: String?,               // YouTube動画ID
        var sort: Int?                        // ソート
) {
    /**
     * Copies each field of the API entry as it is. Only corporationCode comes from the caller, so
     * the movieId of the entry becomes the primary key.
     */
    constructor(corporationCode: String, movie: MovieListResult.Movie) : this(
        movieId = movie.movieId,
        corporationCode = corporationCode,
        title = movie.title,
        image = movie.image,
        youtubeId = movie.youtubeId,
        sort = movie.sort)
}
