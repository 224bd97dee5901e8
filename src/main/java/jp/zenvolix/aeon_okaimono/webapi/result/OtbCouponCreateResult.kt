package jp.zenvolix.aeon_okaimono.webapi.result

/**
 * アクティベーションコード取得リクエストレスポンス
 *
 * @property success 処理結果
 * @property error エラー情報
 * @property otbPath コード画像
 * @property otbString コード記号
 */
data class OtbCouponCreateResult (
    override var success: Boolean = false,
    override var error: ResultError?,
    var otbPath: String,
    var otbString: String
): BaseResult
