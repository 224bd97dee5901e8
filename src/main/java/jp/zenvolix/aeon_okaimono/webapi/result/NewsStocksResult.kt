package jp.zenvolix.aeon_okaimono.webapi.result

/**
 * 新着情報一覧取得レスポンス
 *
 * @property success 処理結果
 * @property error エラー情報
 * @property news 新着情報
 */
data class NewsStocksResult (
    override var success: Boolean = false,
    override var error: ResultError?,
    var news: List<News>?
): BaseResult
