/*
 * Turns a PaymentMessageModel into display values for the message overlay. A revoked payment gets
 * the light red background and no progress indicator; any other gets the blue background with
 * progress shown. The loading fragment is built during construction from the injected
 * ProviderRepository.
 */
package at.privatra.sdk.ui.features.card.paymentoverlay.message

import androidx.annotation.ColorRes
import androidx.fragment.app.Fragment
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.PaymentMessageModel
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.features.card.paymentoverlay.PaymentOverlayViewModel
import at.privatra.sdk.ui.features.provider.BCUiLoadingIndicatorStyle
import at.privatra.sdk.ui.injection.KoinComponent
import org.koin.core.component.inject

internal class PaymentOverlayMessageViewModel(paymentMessageModel: PaymentMessageModel) :
    PaymentOverlayViewModel(),
    KoinComponent {

    val headerMessage: String? = paymentMessageModel.headerMessage
    val footerMessage: String? = paymentMessageModel.footerMessage

    /**
     * The delegate is lazy, but loadingFragment reads it in its own initializer, so it is resolved
     * during construction anyway.
     */
    val providerRepository: ProviderRepository by inject()

    /**
     * If no loading view provider is registered, this throws and the view model cannot be created.
     */
    val loadingFragment: Fragment = providerRepository.loadingViewProvider?.getLoadingView(BCUiLoadingIndicatorStyle.LIGHT)
        ?: throw Exception("Loading view provider provider not set!")

    @ColorRes
    val backgroundColor: Int = if (paymentMessageModel.isRevoked) R.color.privatra_light_red else R.color.privatra_blue_ignore_mode

    val isProgressVisible: Boolean = paymentMessageModel.isRevoked.not()
}
