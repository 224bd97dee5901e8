// Stand-in for the map camera (com.google.android.gms.maps.model.CameraPosition).
package com.google.android.gms.maps.model

class CameraPosition(@JvmField val target: LatLng, @JvmField val zoom: Float)
