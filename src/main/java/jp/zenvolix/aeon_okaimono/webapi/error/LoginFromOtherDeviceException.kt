/*
 * Open APIException subtype taking an optional code and message; none of its constructors sets
 * details.
 */
package jp.zenvolix.aeon_okaimono.webapi.error

open class LoginFromOtherDeviceException : APIException {
    constructor() : super() {

    }
    constructor(message: String) : super(message) {

    }
    constructor(code: Int?, message: String?) : super(code, message) {

    }
}
