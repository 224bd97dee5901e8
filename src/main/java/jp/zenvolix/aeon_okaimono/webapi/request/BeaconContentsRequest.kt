/*
 * Beacon contents parameters; each property reads and writes the key of the same name in the
 * backing map.
 */
package jp.zenvolix.aeon_okaimono.webapi.request

import java.util.LinkedHashMap

class BeaconContentsRequest : BaseRequest {
    constructor(map: MutableMap<String, Any?> = LinkedHashMap()) : super(map)

    var access_token: String? by map

    var uuid: String? by map

    var major: Int? by map

    var minor: Int? by map

    var mem_news_id: Long? by map
}
