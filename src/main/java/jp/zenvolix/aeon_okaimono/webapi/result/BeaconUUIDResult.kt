/*
 * Wrapper whose nested BeaconUUID data class holds the beacon UUID strings.
 */
package jp.zenvolix.aeon_okaimono.webapi.result

class BeaconUUIDResult {
    /**
     * ビーコンUUID情報用
     */
    data class BeaconUUID(var beacon_uuids: List<String>)
}
