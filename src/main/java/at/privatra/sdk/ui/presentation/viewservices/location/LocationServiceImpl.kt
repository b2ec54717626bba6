package at.privatra.sdk.ui.presentation.viewservices.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.annotation.RequiresPermission
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleObserver
import at.privatra.sdk.ui.presentation.extensions.isGooglePlayServicesAvailable
import at.privatra.sdk.ui.utils.rx.Nullable
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener
import com.jakewharton.rxrelay3.PublishRelay
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeUnit
import kotlin.coroutines.suspendCoroutine
import timber.log.Timber

/**
 * Implementation of [LocationService] using the Google Play Services functionality.
 *
 * @param context context used to access the location services
 */
internal class LocationServiceImpl(
    private val context: Context
) : LocationService, LifecycleObserver {

    /**
     * Shared by every live-update request. Each path emits one value and then unregisters this
     * callback, so updates stop after the first answer.
     */
    private val locationCallback = object : LocationCallback() {

        override fun onLocationAvailability(locationAvailability: LocationAvailability) {
            // If the provider reports no location, updates stop and null is emitted at once rather
            // than leaving getLocation to wait out its 7 s timeout.
            if (!locationAvailability.isLocationAvailable) {
                // case location is not available anymore
                locationClient?.removeLocationUpdates(this)
                locationSubject.accept(Nullable(null))
            } else {
                super.onLocationAvailability(locationAvailability)
            }
        }

        // Only the newest fix of the batch is forwarded. A null result emits null.
        override fun onLocationResult(result: LocationResult) {
            Timber.i("Location found: ${result?.lastLocation}")
            locationSubject.accept(Nullable(result?.lastLocation))
            // remove location updates for this callback
            locationClient?.removeLocationUpdates(this)
        }
    }

    /**
     * Used only when there is no cached location: high accuracy, an update every 5 s and none
     * faster than 2 s. Against the 7 s timeout, about one regular interval fits.
     */
    private val locationRequest = LocationRequest()
        .apply {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            interval = 5000
            fastestInterval = 2000
        }

    /**
     * Stays null without Google Play services. Every use is null-safe, so client calls then do
     * nothing.
     */
    private var locationClient: FusedLocationProviderClient? = null

    /**
     * Every outcome, including failure, is pushed as Nullable so that null can travel through the
     * stream.
     */
    private var locationSubject = PublishRelay.create<Nullable<Location>>()

    init {
        // if no google play services available, just respond with null value
        if (context.isGooglePlayServicesAvailable) {
            // Created once here. requestLocation checks Play services again on each call.
            locationClient = LocationServices.getFusedLocationProviderClient(context)
        } else {
            locationSubject.accept(Nullable(null))
        }
    }

    /**
     * Returns the last known location with a timeout of 7 seconds, or null if the location could not be determined or does not exist.
     *
     * @return Location or null
     */
    @SuppressLint("MissingPermission")
    override suspend fun getLocation() = suspendCoroutine<Location?> { coroutine ->
        locationSubject
            .doOnDispose { locationClient?.removeLocationUpdates(locationCallback) }
            .timeout(7, TimeUnit.SECONDS, Observable.create(EmptyLocationCallback<Nullable<Location>>(coroutine)))
            .take(1)
            .subscribe(LocationValueCallback(coroutine))

        // do the initial location reading here
        requestLocation()
    }

    /**
     * Returns true when the GPS or the network provider is on. If both are off,
     * requestLocation emits null.
     */
    override fun isLocationServiceEnabled(): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE)
            as LocationManager

        val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        return gpsEnabled || networkEnabled
    }

    /**
     * Any failed precondition emits null at once, so the caller doesn't wait for the 7 s timeout.
     */
    @RequiresPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
    private fun requestLocation() {
        when {
            // if no google play services available, just respond with null value
            !context.isGooglePlayServicesAvailable ||
                // if no location service is enabled, just respond with null value
                !isLocationServiceEnabled() ||
                // if no permissions for location, respond with null value
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ->
                    locationSubject.accept(Nullable(null))

            else -> {
                // The cached location comes first. Only a null result falls through to live
                // updates in handleLocation.
                locationClient?.lastLocation?.addOnSuccessListener(OnSuccessListener<Location> { location ->
                    handleLocation(location)
                })
            }
        }
    }

    /**
     * A non-null location is emitted at once. Null starts live updates on the calling thread's
     * looper.
     */
    private fun handleLocation(location: Location?) {
        // case location is available, respond right here
        if (location != null) {
            Timber.i("Location set: $location")
            locationSubject.accept(Nullable(location))
        } else {
            // location is not available by last known location value, ask google play services
            locationClient?.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper())
        }
    }
}
