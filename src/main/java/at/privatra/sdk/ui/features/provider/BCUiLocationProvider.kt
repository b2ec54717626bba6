package at.privatra.sdk.ui.features.provider

import android.location.Location

import at.privatra.sdk.ui.business.models.BCUiError

import java.io.Serializable

/**
 * If implemented, this allows providing location services, if the location service is disabled or
 * permissions are not granted.
 */
interface BCUiLocationProvider : Serializable {
    
    /**
     * Called if the SDK needs to request location permission.
     *
     * @param onPermissionGranted To be called if permission granted.
     * @param onPermissionDenied To be called if permission denied. An error needs to be provided.
     */
    fun requestLocationPermission(onPermissionGranted: () -> Unit, onPermissionDenied: (BCUiError) -> Unit)
    
    /**
     * Called if the SDK needs location services.
     *
     * @param onSuccess To be called if services are enabled.
     * @param onError To be called if services cannot be enabled. An error needs to be provided.
     */
    fun requestLocationService(onSuccess: () -> Unit, onError: (BCUiError) -> Unit)
    
    /**
     * Called if the SDK needs to know location.
     *
     * @param onLocation To be called if a location has been found. The location needs to be provided.
     * @param onError To be called if an error occurs. An error needs to be provided.
     * @param preferCache Hint if cached location is sufficient.
     */
    fun getLocation(
        onLocation: (Location) -> Unit,
        onError: (BCUiError) -> Unit,
        preferCache: Boolean = true,
    )
}
