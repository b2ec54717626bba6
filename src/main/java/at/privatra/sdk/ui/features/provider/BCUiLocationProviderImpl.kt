/*
 * Implements BCUiLocationProvider: permission requests go out as PermissionRequest objects whose
 * callback receives one of four results. A grant calls onSuccess at once, and a plain denial hands
 * onError to LocationPermissionDeniedAction. A rationale result raises a dialog whose continue
 * button holds a LocationRetryAction, and a permanent denial raises one whose settings button
 * holds a LocationAppSettingsAction. A disabled location service is reported through
 * LocationPermissionErrorAction, and getLocation leaves the fetch to LocationFetchContinuation.
 */
package at.privatra.sdk.ui.features.provider

import android.Manifest
import android.content.Context
import android.location.Location

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.extensions.getCancelButton
import at.privatra.sdk.ui.presentation.extensions.getContinueButton
import at.privatra.sdk.ui.presentation.extensions.getSettingsButton
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.location.LocationService
import at.privatra.sdk.ui.presentation.viewservices.message.DialogRequest
import at.privatra.sdk.ui.presentation.viewservices.message.MessageRequest
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionRequest

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.koin.core.component.inject

/**
 * Location permission and location flow: system prompts go through permissionRequest, explanatory
 * dialogs through messageRequest, the location itself comes from the LocationService.
 */
internal class BCUiLocationProviderImpl(
    internal val context: Context,
    private val permissionRequest: ViewRequestImpl<PermissionRequest>,
    private val messageRequest: ViewRequestImpl<MessageRequest>,
) : BCUiLocationProvider, KoinComponent {

    /**
     * Resolved from Koin on first use, not at construction.
     */
    internal val locationService: LocationService by inject()

    /**
     * Only coarse location is requested; requestLocationPermission always passes true as
     * askPermissionRationale.
     */
    internal fun requestPermission(askPermissionRationale: Boolean, onSuccess: () -> Unit, onError: (BCUiError) -> Unit) {
        permissionRequest.raise(
            PermissionRequest(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), askPermissionRationale) { result ->
                when (result) {
                    PermissionRequest.PermissionResult.GRANTED -> onSuccess()
                    PermissionRequest.PermissionResult.DENIED -> LocationPermissionDeniedAction(onError)()
                    PermissionRequest.PermissionResult.ASK_PERMISSION_RATIONALE ->
                        showDialog(context.getContinueButton(LocationRetryAction(this, onSuccess, onError)), onError)
                    PermissionRequest.PermissionResult.PERMANENTLY_DENIED ->
                        showDialog(context.getSettingsButton(LocationAppSettingsAction(this)), onError)
                }
            },
        )
    }

    /**
     * Rationale and permanent denial share this dialog's title and message; the cancel button
     * comes first and hands onError to LocationPermissionErrorAction, and the given continue or
     * settings button comes second.
     */
    private fun showDialog(action: BCUiDialogModel.ActionModel, onError: (BCUiError) -> Unit) {
        messageRequest.raise(
            DialogRequest(
                BCUiDialogModel(
                    iconRes = R.drawable.bcui_ic_error,
                    iconTintColorRes = R.color.privatra_blue,
                    title = context.getString(R.string.bcui_permission_location_denied_title),
                    message = context.getString(R.string.bcui_permission_location_denied_message),
                    actions = listOf(context.getCancelButton(LocationPermissionErrorAction(onError)), action),
                ),
            ),
        )
    }

    /**
     * No location could be found, so the caller goes on without one.
     */
    internal fun useDefaultLocation(onLocation: (Location) -> Unit, onError: (BCUiError) -> Unit) {
        LocationPermissionErrorAction(onError)()
    }

    override fun requestLocationPermission(onPermissionGranted: () -> Unit, onPermissionDenied: (BCUiError) -> Unit) {
        requestPermission(true, onPermissionGranted, onPermissionDenied)
    }

    override fun requestLocationService(onSuccess: () -> Unit, onError: (BCUiError) -> Unit) {
        // With the service off, onSuccess never runs and onError goes through
        // LocationPermissionErrorAction.
        if (locationService.isLocationServiceEnabled()) onSuccess() else LocationPermissionErrorAction(onError)()
    }

    override fun getLocation(onLocation: (Location) -> Unit, onError: (BCUiError) -> Unit, preferCache: Boolean) {
        // Each call starts its own coroutine in a new main-dispatcher scope and hands the
        // continuation this provider, both callbacks and that coroutine's scope.
        MainScope().launch { LocationFetchContinuation(this@BCUiLocationProviderImpl, onLocation, onError)(this) }
    }
}
