// Stand-in for a map marker (com.google.android.gms.maps.model.Marker).
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Marker internal constructor(private val map: GoogleMap, options: MarkerOptions) {
    var position: LatLng = options.position ?: LatLng(0.0, 0.0)
    var title: String? = options.title
    var tag: Any? = null
    var isVisible: Boolean = true

    fun remove() {
        map.markers.remove(this)
    }
}
