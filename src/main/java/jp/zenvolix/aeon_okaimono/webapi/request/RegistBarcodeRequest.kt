/*
 * Carries a barcode registration's register, receipt, shop and recorded-day values as non-null
 * map-backed strings.
 */
package jp.zenvolix.aeon_okaimono.webapi.request

/**
 * @class RegistBarcodeRequest
 */
class RegistBarcodeRequest(map: MutableMap<String, Any?> = mutableMapOf()) : BaseRequest(map) {
    var register_no: String by map
    var receipt_no: String by map
    var shop_code: String by map
    var recorded_day: String by map
}
