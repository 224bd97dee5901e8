/*
 * Maps a settings JSON with snake_case keys onto nullable properties, then lets a caller demote an
 * incomplete record. Unknown JSON keys are skipped. After deserialization, validCheck sets
 * isActive to 0 as soon as it finds any null field, so a missing field always leaves isActive at
 * 0.
 */
package jp.zenvolix.aeon_okaimono.webapi.result

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

/**
 * Without ignoreUnknown, any extra key in the JSON would make Jackson fail the whole parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class SettingJson (
        @JsonProperty("is_active")
        var isActive: Int?
        ,@JsonProperty("maintenance_title")
        var maintenanceTitle: String?
        ,@JsonProperty("maintenance_text")
        var maintenanceText: String?
        ,@JsonProperty("android_version")
        var androidVersion: String?
        ,@JsonProperty("force_update")
        var forceUpdate: Int?
        ,@JsonProperty("transitional_measures")
        var transitionalMeasures: Int?
        ,@JsonProperty("transitional_measures_title")
        var transitionalMeasuresTitle: String?
        ,@JsonProperty("transitional_measures_text")
        var transitionalMeasuresText: String?
        ,@JsonProperty("sp_barcode_path")
        var sp_barcode_path: String?
): Serializable
{
    // Checks the fields in declaration order and stops at the first null. isActive keeps its value
    // only when every field is non-null; for example, a null forceUpdate sets isActive to 0 and
    // skips the later checks.
    fun validCheck()
    {
        if(isActive == null)
        {
            isActive=0
            return
        }
        if(maintenanceTitle == null)
        {
            isActive=0
            return
        }
        if(maintenanceText == null)
        {
            isActive=0
            return
        }
        if(androidVersion == null)
        {
            isActive=0
            return
        }
        if(forceUpdate == null)
        {
            isActive=0
            return
        }
        if(transitionalMeasures == null)
        {
            isActive=0
            return
        }
        if(transitionalMeasuresTitle == null)
        {
            isActive=0
            return
        }
        if(transitionalMeasuresText == null)
        {
            isActive=0
            return
        }
        if(sp_barcode_path == null)
        {
            isActive=0
            return
        }
    }
}
