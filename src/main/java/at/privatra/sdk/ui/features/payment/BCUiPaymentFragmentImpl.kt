/*
 * Runs the payment screen as a fragment backed by BCUiPaymentViewModel. onCreate initialises
 * injection, connects the navigation, message and progress services to the view model, and
 * subscribes to card view events. onViewCreated shows or hides the header, card container, custom
 * header, footer and VAS web view from the view model's current values, then wires per-view
 * streams. Fragment-lifetime subscriptions are disposed in onDestroy; view subscriptions are
 * cleared in onDestroyView.
 */
package at.privatra.sdk.ui.features.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnMCommerceCancelled
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnMCommerceError
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnMCommerceSuccess
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnVASMiniAppResult
import at.privatra.sdk.ui.features.card.BCUiCardViewEvent
import at.privatra.sdk.ui.features.card.cardcontainer.CardContainerFragment
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewFragment
import at.privatra.sdk.ui.injection.InjectionModules
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.extensions.setBooleanVisibility
import at.privatra.sdk.ui.presentation.views.cardheader.CardHeaderView
import at.privatra.sdk.ui.presentation.viewservices.message.MessageService
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationService
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService
import at.privatra.sdk.ui.presentation.viewservices.statusbar.StatusBarColorManager
import at.privatra.sdk.ui.utils.rx.subscribeMain
import io.reactivex.rxjava3.disposables.CompositeDisposable
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.stateViewModel
import org.koin.core.parameter.parametersOf

internal class BCUiPaymentFragmentImpl : BCUiPaymentFragment(), KoinComponent {

    companion object {
        /**
         * Returns a new instance typed as the public BCUiPaymentFragment base.
         */
        fun createInstance(): BCUiPaymentFragment = BCUiPaymentFragmentImpl()
    }

    val viewModel: BCUiPaymentViewModel by stateViewModel()
    /**
     * Both child fragments are created with this fragment, so they outlive view recreation; the
     * isAdded checks in onViewCreated keep them from being added twice.
     */
    val vasWebViewFragment: BCUiVasWebViewFragment = BCUiVasWebViewFragment.createInstance(null, true)
    private val cardContainerFragment = CardContainerFragment.createInstance()

    /**
     * Lazy delegates, each first read after InjectionModules.init has run in onCreate;
     * parametersOf passes this fragment to each factory.
     */
    private val navigationService: NavigationService by inject { parametersOf(this) }
    private val messageService: MessageService by inject { parametersOf(this) }
    private val progressService: ProgressService by inject { parametersOf(this) }
    private val statusBarColorManager: StatusBarColorManager by inject { parametersOf(this) }
    private val notificationRepository: NotificationRepository by inject()
    private val cardRepository: CardRepository by inject()
    private val providerRepository: ProviderRepository by inject()

    /**
     * Holds subscriptions from onCreate until onDestroy disposes it.
     */
    private lateinit var disposables: CompositeDisposable
    private val viewDisposables = CompositeDisposable()

    override var mode = Mode.OVERLAY

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and before any of the lazy injected members above is first
        // read.
        InjectionModules.init(requireContext())
        super.onCreate(savedInstanceState)
        // Set on the host activity before onCreateView inflates the layout.
        activity?.setTheme(R.style.BCUi_Theme)
        disposables = CompositeDisposable()
        lifecycle.addObserver(statusBarColorManager)
        navigationService.subscribeViewRequest(viewModel.navigationRequest)
        messageService.subscribeMessageRequests(viewModel.messageRequest)
        viewModel.progressService = progressService
        // The two services are added as Disposables and are disposed with the rest in onDestroy.
        // Card events are observed on the main thread until then, even while no view exists.
        disposables.addAll(navigationService, messageService, notificationRepository.cardViewEvent.subscribeMain(::onCardViewEvent))
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.bcui_fragment_payment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The !! calls make a layout that lacks one of these ids fail at once with a
        // NullPointerException.
        val cardHeader = view.findViewById<CardHeaderView>(R.id.cardHeader)!!
        val customHeaderContainer = view.findViewById<ViewGroup>(R.id.customHeaderContainer)!!
        val footerContainer = view.findViewById<ViewGroup>(R.id.footerContainer)!!
        val layoutProvider = providerRepository.customLayoutProvider

        view.findViewById<View>(R.id.environmentHint)!!.setBooleanVisibility(viewModel.isTestEnvironment())
        // A null value is not equal to true, so an unset flag hides the header; the other == true
        // checks below treat null the same way.
        cardHeader.setBooleanVisibility(viewModel.showCardHeader.value == true)
        if (viewModel.showCardContainer.value == true && !cardContainerFragment.isAdded) {
            // commitAllowingStateLoss does not throw if state was already saved, but the add may
            // then be lost on restore.
            childFragmentManager.beginTransaction().add(R.id.cardContainer, cardContainerFragment).commitAllowingStateLoss()
        }
        if (viewModel.showCustomHeader.value == true) {
            // Inflation is skipped when there is no provider or no customHeader resource;
            // attaching true adds the inflated header to the container.
            layoutProvider?.customHeader?.let { layoutInflater.inflate(it, customHeaderContainer, true) }
        }
        if (viewModel.maximizeCustomHeader.value == true) {
            // Height 0 with weight 1 makes the header take the leftover space when its parent is a
            // vertical LinearLayout.
            customHeaderContainer.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        }
        footerContainer.setBooleanVisibility(viewModel.showFooterContainer.value == true)
        if (viewModel.showCustomFooter.value == true) {
            // A custom footer takes precedence: with showCustomFooter true, the VAS web view is
            // never added, even when hasVasWebView is true.
            layoutProvider?.customFooter?.let { layoutInflater.inflate(it, footerContainer, true) }
        } else if (viewModel.hasVasWebView && !vasWebViewFragment.isAdded) {
            childFragmentManager.beginTransaction().add(R.id.footerContainer, vasWebViewFragment).commitAllowingStateLoss()
            // The web view is loaded here only in the pass that adds it; for later views, onResume
            // reloads it only after an error.
            loadVasWebView()
        }

        // These subscriptions capture cardHeader from this view, so they belong to viewDisposables
        // and end in onDestroyView.
        viewDisposables.addAll(
            viewModel.cardHeaderViewModel.subscribeMain { cardHeader.viewModel = it },
            viewModel.currentCardId.subscribeMain { vasWebViewFragment.setCurrentCardId(it) }
        )
        // a deep link is handled once the cards' load has ended (at once if it has), when the payable accounts are known
        viewLifecycleOwner.lifecycleScope.launch { cardRepository.shouldAutoStartOnboarding(); viewModel.initMCommerce(requireActivity()) }
    }

    override fun onResume() {
        super.onResume()
        // Retries the web view load on each resume while the view model reports an error.
        if (viewModel.hasVasWebView && viewModel.isVasWebViewError.value == true) loadVasWebView()
    }

    override fun onDestroyView() {
        // clear rather than dispose, so the same container accepts the next view's subscriptions.
        viewDisposables.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    private fun loadVasWebView() {
        // Runs in the fragment's lifecycleScope, not the view's, so the load is cancelled only
        // when the fragment is destroyed.
        lifecycleScope.launch { LoadVasWebViewUrlCoroutine(this@BCUiPaymentFragmentImpl).load() }
    }

    private fun onCardViewEvent(event: BCUiCardViewEvent) {
        // Events that arrive while the fragment is detached are dropped.
        val activity = activity ?: return
        // As a statement, this when ignores event types that have no branch, such as the
        // token-burned event.
        when (event) {
            is BCUICardViewEventOnMCommerceSuccess -> viewModel.onMCommerceSuccess(activity, event.token, event.barcode)
            is BCUICardViewEventOnMCommerceError -> viewModel.onMCommerceError(activity, event.error)
            // An object, so it is matched by equality rather than by is.
            BCUICardViewEventOnMCommerceCancelled -> viewModel.cancelMCommerce(activity)
            is BCUICardViewEventOnVASMiniAppResult -> vasWebViewFragment.load(event.resultUrl)
        }
    }
}
