package jp.zenvolix.aeon_okaimono.webapi.result

import com.google.gson.annotations.SerializedName

data class MovieVersionResult(
    override var success: Boolean = false,
    override var error: ResultError?,
    @SerializedName("1000") var corporation1000: JsonVersion?,
    @SerializedName("5200") var corporation5200: JsonVersion?,
    @SerializedName("0105") var corporation0105: JsonVersion
) : BaseResult {

    /**
     * Codes must match exactly, including the leading zero in "0105"; anything else returns null.
     */
    fun getJsonVersion(corporationCode: String): JsonVersion? {
        return when (corporationCode) {
            "1000" -> corporation1000
            "5200" -> corporation5200
            "0105" -> corporation0105
            else -> null
        }
    }
}
