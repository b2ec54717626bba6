/*
 * Builds the bluebuy screen's view model for Koin by resolving the Application and four
 * repositories from the calling scope and passing them by name. Injection parameters are ignored.
 */
package at.privatra.sdk.ui.injection

import android.app.Application
import at.privatra.sdk.ui.business.bluebuy.BlueBuyRepository
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object BluebuyViewModelDefinition : Function2<Scope, ParametersHolder, BCUiBluebuyViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): BCUiBluebuyViewModel {
        // Each scope.get call throws if the scope has no definition for that type, so all five
        // dependencies must be registered before this view model is requested.
        return BCUiBluebuyViewModel(
            context = scope.get<Application>(),
            cardRepository = scope.get<CardRepository>(),
            notificationRepository = scope.get<NotificationRepository>(),
            blueBuyRepository = scope.get<BlueBuyRepository>(),
            providerRepository = scope.get<ProviderRepository>(),
        )
    }
}
