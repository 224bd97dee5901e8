// Stand-in for the Play services location entry point (com.google.android.gms.location.LocationServices).
package com.google.android.gms.location

import android.content.Context
import android.location.Location

object LocationServices {

    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = FusedLocationProviderClient()

    /** テスト・実行用: 端末の最後の位置(null は位置不明) */
    @JvmStatic
    fun setLastLocationForTest(location: Location?) {
        FusedLocationProviderClient.lastKnownLocation = location
    }
}
