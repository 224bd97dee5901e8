/*
 * APIException subtype built with an optional message only, never a code or details.
 */
package jp.zenvolix.aeon_okaimono.webapi.error

class InvalidResponseException : APIException {
    constructor() : super() {

    }
    constructor(message: String) : super(message) {

    }
}
