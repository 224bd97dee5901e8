package jp.zenvolix.aeon_okaimono.webapi.result

/**
 * メンテナンス情報
 */
data class MaintenanceResult(
    override var success: Boolean = false,
    override var error: ResultError?,
    /** 画面タイトル */
    var title: String?,
    /** 表示メッセージ */
    var message: String?
) : BaseResult
