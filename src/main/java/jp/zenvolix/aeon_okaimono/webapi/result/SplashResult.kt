/*
 * Declares a class with no properties, constructor arguments or behaviour.
 */
package jp.zenvolix.aeon_okaimono.webapi.result

class SplashResult
