/*
 * Common contract for web API results: a success flag plus an optional error.
 */
package jp.zenvolix.aeon_okaimono.webapi.result

interface BaseResult {
    var success: Boolean
    var error: ResultError?
}
