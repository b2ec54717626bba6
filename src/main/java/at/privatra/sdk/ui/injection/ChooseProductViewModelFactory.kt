/*
 * Supplies Koin with a choose-product view model built from the notification repository; any
 * resolution parameters are ignored.
 */
package at.privatra.sdk.ui.injection

import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.features.bluebuy.product.ChooseProductViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ChooseProductViewModelFactory : (Scope, ParametersHolder) -> ChooseProductViewModel {
    override fun invoke(factory: Scope, parameters: ParametersHolder): ChooseProductViewModel {
        return ChooseProductViewModel(
            factory.get<NotificationRepository>()
        )
    }
}
