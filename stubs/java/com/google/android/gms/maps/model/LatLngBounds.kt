// Stand-in for a coordinate box (com.google.android.gms.maps.model.LatLngBounds).
package com.google.android.gms.maps.model

/**
 * Accepts northeast below southwest, where the real class throws.
 */
class LatLngBounds(@JvmField val southwest: LatLng, @JvmField val northeast: LatLng) {

    val center: LatLng
        get() {
            val lat = (southwest.latitude + northeast.latitude) / 2
            val lng = if (southwest.longitude <= northeast.longitude) (southwest.longitude + northeast.longitude) / 2
            else (southwest.longitude + northeast.longitude + 360.0) / 2
            return LatLng(lat, lng)
        }
}
