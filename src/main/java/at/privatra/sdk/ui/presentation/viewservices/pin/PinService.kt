/*
 * Routes to the first screen of the PIN flow (the welcome page, the legal page or the PIN screen)
 * by raising a navigation request.
 */
package at.privatra.sdk.ui.presentation.viewservices.pin

import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationRequest

interface PinService {
    fun toFirstView(navigationRequest: ViewRequestImpl<NavigationRequest>, changePin : Boolean = false, useBiometrics: Boolean = false)
    fun toLegalOrPinView(navigationRequest: ViewRequestImpl<NavigationRequest>, changePin : Boolean = false, useBiometrics: Boolean = false)
    fun toPinView(navigationRequest: ViewRequestImpl<NavigationRequest>, changePin: Boolean = false, useBiometrics: Boolean = false)
}
