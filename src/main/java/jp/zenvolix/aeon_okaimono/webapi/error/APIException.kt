/*
 * Carries an optional numeric code and a list of string maps alongside the message, and subclasses
 * reuse these constructors.
 */
package jp.zenvolix.aeon_okaimono.webapi.error

open class APIException : Exception {
    var code: Int? = null
    var details: List<HashMap<String, String>>? = null
    constructor() : super() {
    }
    constructor(message: String) : super(message) {

    }
    constructor(code: Int?, message: String?) : super(message) {
        this.code = code
    }
    constructor(code: Int?, message: String?, details: List<HashMap<String, String>>?) : super(message) {
        this.code = code
        this.details = details
    }

    /**
     * Flattens the values of every detail map into one list, and returns an empty list when
     * details is null.
     */
    fun getDetailMessages(): List<String> {
        val list = ArrayList<String>()
        details?.forEach {
            list.addAll(it.values)
        }
        return list
    }
}
