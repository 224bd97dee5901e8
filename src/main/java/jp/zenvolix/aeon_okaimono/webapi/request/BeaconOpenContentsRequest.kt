/*
 * Beacon open-contents parameters; a property that is never assigned has no key, so toFieldMap
 * leaves it out.
 */
package jp.zenvolix.aeon_okaimono.webapi.request

import java.util.LinkedHashMap

class BeaconOpenContentsRequest : BaseRequest {
    constructor(map: MutableMap<String, Any?> = LinkedHashMap()) : super(map)

    var access_token: String? by map

    var mem_news_id: Long? by map

    var type: Int? by map
}
