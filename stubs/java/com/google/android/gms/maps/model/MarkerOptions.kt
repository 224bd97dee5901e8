// Stand-in for marker settings (com.google.android.gms.maps.model.MarkerOptions).
package com.google.android.gms.maps.model

/**
 * Holds only position, title, icon and anchor, unlike the fuller real class.
 */
class MarkerOptions {
    var position: LatLng? = null
        private set
    var title: String? = null
        private set
    var icon: BitmapDescriptor? = null
        private set
    var anchorU = 0.5f
        private set
    var anchorV = 1f
        private set

    fun position(latLng: LatLng): MarkerOptions = apply { position = latLng }
    fun title(title: String?): MarkerOptions = apply { this.title = title }
    fun icon(icon: BitmapDescriptor?): MarkerOptions = apply { this.icon = icon }
    fun anchor(u: Float, v: Float): MarkerOptions = apply { anchorU = u; anchorV = v }
}
