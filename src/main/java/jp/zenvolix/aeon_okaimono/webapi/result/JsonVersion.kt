package jp.zenvolix.aeon_okaimono.webapi.result

/**
 * マスタファイルバージョン情報
 */
data class JsonVersion(
    /** JSONバージョン番号 */
    var jsonVersion: String?,
    var jsonPath: String?
)
