// Stand-in for a camera change (com.google.android.gms.maps.CameraUpdate), made by CameraUpdateFactory.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition

class CameraUpdate internal constructor(internal val apply: (CameraPosition) -> CameraPosition)
