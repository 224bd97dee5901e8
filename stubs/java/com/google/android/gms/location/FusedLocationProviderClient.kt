// Stand-in for the fused location client (com.google.android.gms.location.FusedLocationProviderClient):
// answers the last location a run or test gave through LocationServices.setLastLocationForTest.
package com.google.android.gms.location

import android.location.Location
import com.google.android.gms.tasks.Task

class FusedLocationProviderClient internal constructor() {

    val lastLocation: Task<Location>
        get() = Task.completed(lastKnownLocation)

    internal companion object {
        @Volatile
        var lastKnownLocation: Location? = null
    }
}
