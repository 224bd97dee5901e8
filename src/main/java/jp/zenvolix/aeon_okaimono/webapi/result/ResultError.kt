package jp.zenvolix.aeon_okaimono.webapi.result

import java.io.Serializable

/**
 * APIのエラー内容。詳細は項目名とメッセージの組の並び。
 */
data class ResultError(
    var code: Int?,
    var message: String?,
    var details: List<HashMap<String, String>>?
) : Serializable
