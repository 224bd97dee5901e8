/*
 * Adds an optional Init payload to BaseResult's success and error fields.
 */
package jp.zenvolix.aeon_okaimono.webapi.result

data class ServiceResult(
  override var success: Boolean = false,
    override var error: ResultError?
    ,var init: Init?
): BaseResult {

    /**
     * Init holds activity, platform versions, force-update, info json and splash settings.
     */
    data class Init(
        var isActive: Boolean,
        var iosVersion: String?,
        var androidVersion: String?,
        var forceUpdate: Boolean,
        var jsonVersion: String?,//情報jsonのversion番号
        var jsonPath: String?,//情報jsonのpath
        var splash : List<Splash>?,//スプラッシュ配列
    )
}
