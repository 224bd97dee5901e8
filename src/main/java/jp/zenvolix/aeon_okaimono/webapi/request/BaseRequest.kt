/*
 * Holds request parameters in a mutable map that subclasses expose through delegated properties,
 * and toFieldMap turns every entry into a string for sending.
 */
package jp.zenvolix.aeon_okaimono.webapi.request

import java.io.Serializable
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import org.apache.commons.codec.binary.Hex

abstract class BaseRequest : Serializable {
    var map: MutableMap<String, Any?>

    constructor(map: MutableMap<String, Any?>) {
        this.map = map
    }

    fun toFieldMap() : MutableMap<String, String> {
        // The prepare hook runs before the copy, so anything a subclass puts into the map there is
        // included.
        prepare()
        val map = HashMap<String, String>()
        for (key in this.map.keys) {
            val value = this.map[key]
            // Null values become an empty string, so every key is still sent.
            map[key] = value?.toString() ?: ""
        }
        return map
    }

    open fun prepare() {}

    protected fun getRequestTime() : String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN)
        return sdf.format(Date())
    }

    companion object {
        /**
         * Hex-encodes the SHA-256 digest of the string's UTF-8 bytes, giving 64 lowercase
         * characters.
         */
        fun sha256(str: String): String {
            val md = MessageDigest.getInstance("SHA-256")
            md.reset()
            val buffer = str.toByteArray(charset("UTF-8"))
            md.update(buffer)
            return String(Hex.encodeHex(md.digest()))
        }
    }
}
