/*
 * Holds one store as a mutable data class filled from an API StoreListResult.Store entry, plus a
 * separate distance value.
 */
package jp.zenvolix.aeon_okaimono.db.entity

import jp.zenvolix.aeon_okaimono.webapi.result.StoreListResult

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
) {
    /**
     * Declared in the body, so the generated equals, hashCode, copy and toString ignore it; it
     * starts null and no constructor sets it.
     */
    var distance: Float? = null

    /**
     * Copies all eighteen fields unchanged and in order.
     */
    constructor(store: StoreListResult.Store) : this(
        store.aeonId,
        store.name,
        store.nameKana,
        store.zip,
        store.address,
        store.prefId,
        store.prefName,
        store.tel,
        store.url,
        store.lat,
        store.lng,
        store.flyerUrl,
        store.newsUrl,
        store.corporationCode,
        store.companyCode,
        store.divisionCode,
        store.opCorpCode,
        store.subclassCode
    )
}
