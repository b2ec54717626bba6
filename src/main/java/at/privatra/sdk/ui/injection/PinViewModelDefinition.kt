/*
 * Builds the PIN view model for Koin from the Application and five repositories resolved from the
 * calling scope, and ignores injection parameters.
 */
package at.privatra.sdk.ui.injection

import android.app.Application
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.business.user.UserRepository
import at.privatra.sdk.ui.features.pin.BCUiPinViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object PinViewModelDefinition : Function2<Scope, ParametersHolder, BCUiPinViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): BCUiPinViewModel {
        // The Application goes to a parameter named application, unlike the context parameter in
        // the payment and bluebuy definitions, so a rename must follow each constructor
        // separately.
        return BCUiPinViewModel(
            application = scope.get<Application>(),
            pinRepository = scope.get<PinRepository>(),
            notificationRepository = scope.get<NotificationRepository>(),
            cardRepository = scope.get<CardRepository>(),
            userRepository = scope.get<UserRepository>(),
            settingsRepository = scope.get<SettingsRepository>(),
        )
    }
}
