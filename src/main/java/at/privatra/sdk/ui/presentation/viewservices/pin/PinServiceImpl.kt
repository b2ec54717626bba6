/*
 * Chooses where the PIN flow starts by falling through three checks in order: welcome page, legal
 * page, then PIN screen. Each step either raises a navigation request or hands the same arguments
 * to the next step. The last step may post a notification instead of navigating. The choice reads
 * configuration, the SDK state held by the PIN repository, and the token manager singleton.
 */
package at.privatra.sdk.ui.presentation.viewservices.pin

import android.content.Context
import at.privatra.sdk.token.BCSdkState
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.business.notification.BCUiPinHandlingMode
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.business.user.UserRepository
import at.privatra.sdk.ui.features.pin.BCUIPinViewEventOnNeedsAuthentication
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinCreated
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinVerified
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.navigation.LegalPageNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.PinNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.WelcomePageNavigationRequest

internal class PinServiceImpl(
    context: Context,
    private val notificationRepository: NotificationRepository,
    private val userRepository: UserRepository,
    private val settingsRepository: SettingsRepository,
    private val pinRepository: PinRepository,
) : PinService {

    override fun toFirstView(
        navigationRequest: ViewRequestImpl<NavigationRequest>,
        changePin: Boolean,
        useBiometrics: Boolean,
    ) {
        // Welcome page only on a new SDK with the page enabled; otherwise the legal check decides.
        if (settingsRepository.config.enableWelcomePage
            && pinRepository.sdkState == BCSdkState.SDK_NEW
        ) {
            navigationRequest.raise(WelcomePageNavigationRequest)
        } else {
            toLegalOrPinView(navigationRequest, changePin, useBiometrics)
        }
    }

    override fun toLegalOrPinView(
        navigationRequest: ViewRequestImpl<NavigationRequest>,
        changePin: Boolean,
        useBiometrics: Boolean,
    ) {
        // Legal page when it is enabled and either the SDK is new or the token manager has legal
        // data. Example: the page is enabled, the SDK is not new and getLegal() is null, so the
        // flow goes on to the PIN step.
        if (settingsRepository.config.enableLegalPage
            && (pinRepository.sdkState == BCSdkState.SDK_NEW
                    || BCTokenManager.Instance.get().getLegal() != null)
        ) {
            navigationRequest.raise(LegalPageNavigationRequest)
        } else {
            toPinView(navigationRequest, changePin, useBiometrics)
        }
    }

    override fun toPinView(
        navigationRequest: ViewRequestImpl<NavigationRequest>,
        changePin: Boolean,
        useBiometrics: Boolean,
    ) {
        // When PIN verification is on, the PIN screen opens; this is the only place changePin and
        // useBiometrics are passed on.
        if (userRepository.pinVerificationEnabled) {
            navigationRequest.raise(PinNavigationRequest(changePin, useBiometrics))
        } else if (!BCTokenManager.Instance.get().isUnlocked || BCTokenManager.Instance.get()
                .getState() == BCSdkState.SDK_NEW
        ) {
            // Without PIN verification, a locked or new token manager means the app must
            // authenticate, so it is told so by notification rather than by navigation.
            notificationRepository.post(BCUIPinViewEventOnNeedsAuthentication)
        } else {
            // Unlocked and not new: the app is notified according to who handles the PIN; other
            // modes post nothing, and no navigation happens.
            when (userRepository.pinHandlingMode) {
                BCUiPinHandlingMode.PINCREATEDBYAPP -> notificationRepository.post(
                    BCUiPinViewEventOnPinCreated
                )

                BCUiPinHandlingMode.PINVERIFIEDBYAPP -> notificationRepository.post(
                    BCUiPinViewEventOnPinVerified
                )

                else -> {
                    //No notification
                }
            }
        }
    }

}
