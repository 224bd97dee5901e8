/*
 * Stores one splash record as a mutable data class, filled from the web API's Splash result
 * through the secondary constructor.
 */
package jp.zenvolix.aeon_okaimono.db.entity

import java.util.Date

data class Splash(
    var id: Int?,
    var imageUrl: String?,
    var genders: List<Int>?,
    var ages: List<Int>?,
    var cards: List<Int>?,
    var dispDatetimeS: Date?,
    var dispDatetimeE: Date?,
    var corporationCode: String?,
    var companyCode: List<String>?,
    var dispCount: Int?,
    var dispSeconds: Int?,
    var topFlg: Int?,
    var registDatetime: Date?,
    var dispNowCount: Int?
) {
    /**
     * Copies each field across as it is, except that a null dispNowCount becomes 0, so a new
     * record counts from zero while a null dispCount stays null.
     */
    constructor(splash: jp.zenvolix.aeon_okaimono.webapi.result.Splash) : this(
        splash.id,
        splash.imageUrl,
        splash.genders,
        splash.ages,
        splash.cards,
        splash.dispDatetimeS,
        splash.dispDatetimeE,
        splash.corporationCode,
        splash.companyCode,
        splash.dispCount,
        splash.dispSeconds,
        splash.topFlg,
        splash.registDatetime,
        splash.dispNowCount ?: 0
    )
}
