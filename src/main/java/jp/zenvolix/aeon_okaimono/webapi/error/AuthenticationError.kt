/*
 * APIException subtype that can be caught on its own; none of its constructors sets details.
 */
package jp.zenvolix.aeon_okaimono.webapi.error

open class AuthenticationError : APIException {
    constructor() : super() {

    }
    constructor(message: String) : super(message) {

    }
    constructor(code: Int?, message: String?) : super(code, message) {

    }
}
