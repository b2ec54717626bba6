/*
 * Shows a single card cell: the card id from the fragment arguments initializes a
 * CardCellViewModel, and each visibility and view model stream it exposes is pushed onto the
 * matching child view. When the view is created, a loading fragment from the provider repository
 * is placed in the loading container. Subscriptions live in one CompositeDisposable that is
 * created in onCreate, filled in onViewCreated, cleared in onDestroyView so a recreated view can
 * bind again, and disposed in onDestroy. Injection modules are initialized before the view model
 * is first read.
 */
package at.privatra.sdk.ui.features.card.cardcell

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.databinding.BcuiFragmentCardCellBinding
import at.privatra.sdk.ui.features.base.BCUiBaseFragment
import at.privatra.sdk.ui.features.provider.BCUiLoadingIndicatorStyle
import at.privatra.sdk.ui.injection.InjectionModules
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.binding.viewLifecycleLazy
import at.privatra.sdk.ui.presentation.extensions.isDarkMode
import at.privatra.sdk.ui.presentation.extensions.setBooleanVisibility
import at.privatra.sdk.ui.utils.rx.subscribeMain
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.stateViewModel

internal class CardCellFragment : BCUiBaseFragment(), KoinComponent {

    private var binding by viewLifecycleLazy { BcuiFragmentCardCellBinding.inflate(layoutInflater, null, false) }

    private val viewModel: CardCellViewModel by stateViewModel()

    private lateinit var disposables: CompositeDisposable

    /* region binding */
    private fun bindSubscriptions() {
        // Each pair below drives one child view's visibility and its content from the view model's
        // streams.
        with(viewModel) {
            disposables.add(barcodeViewVisibility.subscribeMain { binding.barcodeView.setBooleanVisibility(it) })
            disposables.add(barcodeViewModel.subscribeMain { binding.barcodeView.viewModel = it })

            disposables.add(cardInfoViewVisibility.subscribeMain { binding.cardInfoView.setBooleanVisibility(it) })
            disposables.add(cardInfoViewModel.subscribeMain { binding.cardInfoView.viewModel = it })

            disposables.add(cardOverlayViewVisibility.subscribeMain { binding.cardOverlayView.setBooleanVisibility(it) })
            disposables.add(cardOverlayViewModel.subscribeMain { binding.cardOverlayView.viewModel = it })

            disposables.add(paymentOverlayViewVisibility.subscribeMain { binding.paymentOverlayView.setBooleanVisibility(it) })
            disposables.add(paymentOverlayViewModel.subscribeMain { binding.paymentOverlayView.viewModel = it })

            disposables.add(waitingViewVisibility.subscribeMain { binding.waitingView.setBooleanVisibility(it) })
        }
    }
    /* endregion */

    /* region loading */
    private val providerRepository: ProviderRepository by inject()
    /* endregion */

    /* region lifecycle */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and before bindData first reads viewModel, so the injected
        // dependencies resolve against initialized modules.
        InjectionModules.init(requireContext())
        super.onCreate(savedInstanceState)
        activity?.setTheme(R.style.BCUi_Theme)
        // This is created once per fragment instance, cleared with each view and disposed in onDestroy.
        disposables = CompositeDisposable()
        // Without arguments the view model is never initialized, and arguments that lack a card id
        // make bindData throw.
        arguments?.also { bindData(it, viewModel) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = BcuiFragmentCardCellBinding.inflate(inflater, container, false)
        val rootView = binding.root

        // loading view
        val loadingIndicatorStyle = if (context != null && context!!.isDarkMode) BCUiLoadingIndicatorStyle.LIGHT else BCUiLoadingIndicatorStyle.DARK
        // A missing loading view provider stops view creation with an exception.
        val loadingFragment = providerRepository.loadingViewProvider?.getLoadingView(loadingIndicatorStyle) ?: throw Exception("Loading view provider provider not set!")
        // The replace transaction is issued only for a loading fragment that is not already
        // attached.
        if (!loadingFragment.isAdded) {
            val cardActionTransaction = childFragmentManager.beginTransaction()
            cardActionTransaction.replace(R.id.loadingContainerCardCell, loadingFragment)
            // This commits even after the state has been saved, and the change may then be lost
            // when the state is restored.
            cardActionTransaction.commitAllowingStateLoss()
        }

        return rootView
    }

    override fun onDestroyView() {
        // Uses clear instead of dispose so the container stays usable and bindSubscriptions can
        // add to it again for the next view.
        disposables.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Final teardown: after dispose, anything added to the container is disposed at once.
        disposables.dispose()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindSubscriptions()
    }
    /* endregion */

    companion object {

        /**
         * Stores the id under EXTRA_CARD_ID, the key that bindData reads in onCreate.
         */
        fun createInstance(cardId: String) =
            CardCellFragment().apply {
                arguments = Bundle(1).apply { putString("EXTRA_CARD_ID", cardId) }
            }

        private fun bindData(bundle: Bundle, viewModel: CardCellViewModel) {
            val cardId = bundle.getString("EXTRA_CARD_ID") ?: throw Exception("Card id not set!")
            viewModel.initialize(cardId)
        }

    }

}
