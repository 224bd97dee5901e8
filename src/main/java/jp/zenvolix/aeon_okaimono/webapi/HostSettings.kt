package jp.zenvolix.aeon_okaimono.webapi

/**
 * 接続先ホストの設定。既定値は本番の URL で、実行やテストではシステムプロパティで差し替える。
 */
object HostSettings {
    /** APIサーバー */
    val apiBaseUrl: String get() = System.getProperty("app.api.url", "https://api.example")
    /** ワンタイムバーコードのサーバー */
    val cloudRunBaseUrl: String get() = System.getProperty("app.cloudrun.url", "https://couponbulk-service.example")
    /** 初期設定ファイルのサーバー */
    val settingsBaseUrl: String get() = System.getProperty("app.settings.url", "https://settings.example")
    /** JSONファイルのFullURLの接頭辞 */
    val storeApiBaseUrl: String get() = System.getProperty("app.storeapi.url", "https://app.store-api.example")
}
