// Stand-in for the map projection (com.google.android.gms.maps.Projection): the visible region is
// worked out from the camera and the map view's size with the web Mercator projection (256 dp tiles).
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.VisibleRegion
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

class Projection internal constructor(camera: CameraPosition, widthDp: Float, heightDp: Float) {

    val visibleRegion: VisibleRegion

    init {
        // Tilt and bearing play no part, so the region is always a north-up rectangle, while a
        // tilted or rotated real map gives a skewed one.
        val worldDp = 256.0 * 2.0.pow(camera.zoom.toDouble())
        val cx = (camera.target.longitude + 180.0) / 360.0
        val latRad = camera.target.latitude * PI / 180.0
        val cy = 0.5 - ln(tan(PI / 4 + latRad / 2)) / (2 * PI)
        val halfW = widthDp / 2 / worldDp
        val halfH = heightDp / 2 / worldDp
        fun lat(y: Double) = (2 * atan(exp((0.5 - y) * 2 * PI)) - PI / 2) * 180.0 / PI
        fun lng(x: Double) = x * 360.0 - 180.0
        val southwest = LatLng(lat((cy + halfH).coerceAtMost(1.0)), lng(cx - halfW))
        val northeast = LatLng(lat((cy - halfH).coerceAtLeast(0.0)), lng(cx + halfW))
        visibleRegion = VisibleRegion(
            LatLng(southwest.latitude, southwest.longitude),
            LatLng(southwest.latitude, northeast.longitude),
            LatLng(northeast.latitude, southwest.longitude),
            LatLng(northeast.latitude, northeast.longitude),
            LatLngBounds(southwest, northeast)
        )
    }
}
