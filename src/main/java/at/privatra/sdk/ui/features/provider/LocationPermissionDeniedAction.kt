/*
 * A callback that, each time it is invoked, passes BCUiLocationPermissionError to onError and does
 * nothing else.
 */
package at.privatra.sdk.ui.features.provider

import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.business.models.BCUiLocationPermissionError

internal class LocationPermissionDeniedAction(private val onError: (BCUiError) -> Unit) :
    () -> Unit {
    override operator fun invoke() {
        onError.invoke(BCUiLocationPermissionError)
    }
}
