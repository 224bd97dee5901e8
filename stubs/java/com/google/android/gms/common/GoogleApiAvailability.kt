// Stand-in for the Play services availability check (com.google.android.gms.common.GoogleApiAvailability):
// the services are always taken as available.
package com.google.android.gms.common

import android.app.Activity
import com.google.android.gms.tasks.Task

class GoogleApiAvailability private constructor() {

    fun makeGooglePlayServicesAvailable(activity: Activity): Task<Void> = Task.completed(null)

    companion object {
        private val instance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance(): GoogleApiAvailability = instance
    }
}
