/*
 * A suspending callback that asks the provider's location service for a location. It passes a
 * non-null result to onLocation and otherwise hands both callbacks to useDefaultLocation.
 */
package at.privatra.sdk.ui.features.provider

import android.location.Location

import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.presentation.viewservices.location.LocationService

import kotlinx.coroutines.CoroutineScope

internal class LocationFetchContinuation(
    private val provider: BCUiLocationProviderImpl,
    private val onLocation: (Location) -> Unit,
    private val onError: (BCUiError) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val locationService: LocationService = provider.locationService
        // This suspends until the service answers; the scope argument given to invoke is not used.
        val location = locationService.getLocation()
        if (location != null) {
            onLocation.invoke(location)
        } else {
            // No location could be determined, let the provider fall back
            provider.useDefaultLocation(onLocation, onError)
        }
    }
}
