/*
 * Declares a suspending, nullable location lookup and a synchronous check for whether location
 * services are enabled.
 */
package at.privatra.sdk.ui.presentation.viewservices.location

import android.location.Location

interface LocationService {
    suspend fun getLocation(): Location?
    fun isLocationServiceEnabled(): Boolean
}
