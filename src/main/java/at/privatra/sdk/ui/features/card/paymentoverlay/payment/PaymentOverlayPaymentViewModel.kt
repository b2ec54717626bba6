/*
 * Abstract base for the payment overlay view models. It formats the amount once from the payment
 * model and holds relays that the view reads (message, icon, button text, page type) and relays
 * the view writes clicks into. Subclasses fill the output relays in their init blocks and react to
 * onNextClicked and onButtonClicked. pageType starts at AMOUNT until a subclass emits something
 * else.
 */
package at.privatra.sdk.ui.features.card.paymentoverlay.payment

import androidx.fragment.app.Fragment

import at.privatra.sdk.ui.business.models.PaymentModel
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.features.card.paymentoverlay.PaymentOverlayViewModel
import at.privatra.sdk.ui.features.provider.BCUiLoadingIndicatorStyle
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.extensions.formatAmount

import org.koin.core.component.inject

import com.jakewharton.rxrelay3.BehaviorRelay
import com.jakewharton.rxrelay3.PublishRelay

internal abstract class PaymentOverlayPaymentViewModel(paymentModel: PaymentModel) :
    PaymentOverlayViewModel(), KoinComponent {
    private val providerRepositoryLazy = inject<ProviderRepository>()
    /**
     * Resolved through Koin on first access, so the repository is not looked up while the view
     * model is being built.
     */
    val providerRepository: ProviderRepository get() = providerRepositoryLazy.value

    val amount = paymentModel.currency.formatAmount(paymentModel.amount)
    val headerMessage = paymentModel.headerMessage
    /**
     * BehaviorRelays keep their latest value, so a view that subscribes after init still gets the
     * current message, icon and button text.
     */
    val message = BehaviorRelay.create<String>()
    val icon = BehaviorRelay.create<Int>()
    val buttonText = BehaviorRelay.create<String>()
    val pageType = BehaviorRelay.createDefault(PageType.AMOUNT)
    /**
     * PublishRelays do not replay, so a click reaches only the subscribers present when it is
     * pushed.
     */
    val onNextClicked = PublishRelay.create<Unit>()
    val onButtonClicked = PublishRelay.create<Unit>()
    /**
     * Asks the provider for a new LIGHT-style loading fragment on every read and throws if no
     * loading view provider is registered.
     */
    val loadingFragment: Fragment
        get() = providerRepository.loadingViewProvider?.getLoadingView(BCUiLoadingIndicatorStyle.LIGHT)
            ?: throw Exception("Loading view provider provider not set!")

    abstract val backgroundColor: Int

    enum class PageType {
        AMOUNT,
        RELOAD,
        CONFIRM,
        CONFIRMED
    }
}
