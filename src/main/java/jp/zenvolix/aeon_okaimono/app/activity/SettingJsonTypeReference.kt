/*
 * Subclasses Jackson's TypeReference so the SettingJson type is kept for deserialization.
 */
package jp.zenvolix.aeon_okaimono.app.activity

import com.fasterxml.jackson.core.type.TypeReference

import jp.zenvolix.aeon_okaimono.webapi.result.SettingJson

class SettingJsonTypeReference : TypeReference<SettingJson>()
