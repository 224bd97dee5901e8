// Stand-in for a marker image (com.google.android.gms.maps.model.BitmapDescriptor).
package com.google.android.gms.maps.model

class BitmapDescriptor internal constructor(val resourceId: Int)
