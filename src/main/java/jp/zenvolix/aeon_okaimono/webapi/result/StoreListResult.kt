/*
 * Describes one store record as a mutable data class; only aeonId is non-null, so any other field
 * may be missing.
 */
package jp.zenvolix.aeon_okaimono.webapi.result

/**
 * Has no fields of its own and only groups Store, which callers reference as
 * StoreListResult.Store.
 */
class StoreListResult {

    //region === Sub Model ===

    data class Store(
        var aeonId: Int,
        var name: String?,
        var nameKana: String?,
        var zip: String?,
        var address: String?,
        var prefId: Int?,
        var prefName: String?,
        var tel: String?,
        var url: String?,
        var lat: Double?,
        var lng: Double?,
        var flyerUrl: String?,
        var newsUrl: String?,
        var corporationCode: String?,
        var companyCode: String?,
        var divisionCode: String?,
        var opCorpCode: String?,
        var subclassCode: Int?
    )

    //endregion
}
