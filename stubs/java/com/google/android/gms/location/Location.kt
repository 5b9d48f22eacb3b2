// Stand-in for play-services-location: the real FusedLocationProviderClient needs the Google Play services app.
// This one answers from Android's LocationManager (whose position a run sets, e.g. through Robolectric);
// Task and CancellationToken come from the real play-services-tasks.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(activity: Activity) = FusedLocationProviderClient(activity)
}

class FusedLocationProviderClient(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Ignores both arguments; answers the last GPS fix, not a new one.
     */
    @SuppressLint("MissingPermission")
    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken): Task<Location?> =
        Tasks.forResult(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER))
}
