package jp.zenvolix.aeon_okaimono.webapi.result

/**
 * 新着情報確認リクエストレスポンス
 *
 * @property success 処理結果
 * @property error エラー情報
 * @property news 最新の新着情報
 */
data class NewsCheckResult (
    override var success: Boolean = false,
    override var error: ResultError?,
    var news: List<News>?
): BaseResult
