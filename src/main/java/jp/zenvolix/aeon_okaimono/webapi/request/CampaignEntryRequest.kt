/*
 * Campaign entry parameters; the default LinkedHashMap keeps keys in the order the properties were
 * first set.
 */
package jp.zenvolix.aeon_okaimono.webapi.request

import java.util.LinkedHashMap

class CampaignEntryRequest : BaseRequest {
    constructor(map: MutableMap<String, Any?> = LinkedHashMap()) : super(map)

    var access_token: String? by map

    var campaign_id: Int? by map

    var course_id: Int? by map
}
