/*
 * Holds one JsonVersion per corporation, which Gson reads from the JSON keys "1000", "5200" and
 * "0105", and returns the entry that matches a given corporation code.
 */
package jp.zenvolix.aeon_okaimono.webapi.result

import com.google.gson.annotations.SerializedName
import jp.zenvolix.aeon_okaimono.db.entity.Member.CorporationCode

data class MovieVersionResult(
    override var success: Boolean = false,
    override var error: ResultError?,
    @SerializedName("1000") var corporation1000: JsonVersion?,
    @SerializedName("5200") var corporation5200: JsonVersion?,
    @SerializedName("0105") var corporation0105: JsonVersion
) : BaseResult {

    fun getJsonVersion(corporationCode: String): JsonVersion? {
        // Each CorporationCode constant selects one field; any other code returns null, and the
        // nullable 1000 and 5200 fields may also return null.
        return when (corporationCode) {
            CorporationCode.AEON_RYUKYU -> corporation1000
            CorporationCode.AEON_HOKKAIDO -> corporation5200
            CorporationCode.AEON_RETAIL -> corporation0105
            else -> null
        }
    }
}
