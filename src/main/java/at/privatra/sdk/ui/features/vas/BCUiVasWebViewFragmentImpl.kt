/*
 * Fragment that hosts the VAS web view and binds it to BCUiVasWebViewViewModel. onCreate
 * initialises injection and hands the view model's navigation requests to a NavigationService,
 * which is kept in a CompositeDisposable that lasts as long as the fragment. onViewCreated then
 * copies the creation arguments into the view model and sets the web view's user agent, callback,
 * location feed and overlay options. It also replays any URL that was passed to load earlier.
 * Subscriptions tied to the view sit in a second container that is cleared in onDestroyView.
 */
package at.privatra.sdk.ui.features.vas

import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import at.privatra.sdk.ui.databinding.BcuiFragmentVasWebviewBinding
import at.privatra.sdk.ui.injection.InjectionModules
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationService
import at.privatra.sdk.ui.utils.rx.subscribeMain

import io.reactivex.rxjava3.disposables.CompositeDisposable

import org.koin.androidx.viewmodel.ext.android.stateViewModel
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class BCUiVasWebViewFragmentImpl : BCUiVasWebViewFragment(), KoinComponent {
    private val viewModel by stateViewModel<BCUiVasWebViewViewModel>()

    /**
     * The fragment itself is passed as the injection parameter, and the service is also a
     * Disposable, added to disposables in onCreate.
     */
    private val navigationService by inject<NavigationService> { parametersOf(this) }

    private lateinit var disposables: CompositeDisposable

    /**
     * This container is cleared rather than disposed in onDestroyView, so it stays usable for the
     * subscriptions of a later view.
     */
    private val viewDisposables = CompositeDisposable()

    private var binding: BcuiFragmentVasWebviewBinding? = null
    /**
     * Holds the last URL given to load, so that setupWebView can load it again when the view is
     * created or re-created.
     */
    private var url: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // This call must come before super.onCreate and before the first access to the lazy
        // viewModel and navigationService delegates.
        InjectionModules.init(requireContext())
        super.onCreate(savedInstanceState)
        disposables = CompositeDisposable()
        navigationService.subscribeViewRequest(viewModel.navigationRequest)
        disposables.addAll(navigationService)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = BcuiFragmentVasWebviewBinding.inflate(inflater, container, false)
        this.binding = binding

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupWebView()
    }

    override fun onDestroyView() {
        viewDisposables.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        disposables.dispose()

        binding = null

        super.onDestroy()
    }

    private fun setupWebView() {
        arguments?.let {
            // When arguments is null, the view model values stay unchanged; getBoolean returns
            // false for an absent key.
            viewModel.overlayWebViewOptions = it.getString(EXTRA_OVERLAY_WEB_VIEW_OPTIONS)
            viewModel.openedFromMainVas = it.getBoolean(EXTRA_OPENED_FROM_MAIN_VAS)
        }
        binding!!.webView.setUserAgent(viewModel.userAgent)
        binding!!.webView.callback = viewModel.webViewCallback
        viewDisposables.add(
            viewModel.location.subscribeMain { location ->
                onLocationUpdated(location)
            },
        )
        viewModel.overlayWebViewOptions?.let { binding!!.webView.setOverlayWebViewOptions(it) }

        url?.let { load(it) }
    }

    private fun onLocationUpdated(location: Location) {
        binding!!.webView.setLocation(location)
    }

    /**
     * Before onCreateView, binding!! throws and the exception is swallowed, but url is still
     * stored, and setupWebView loads it later.
     */
    override fun load(url: String) {
        this.url = url
        try {
            binding!!.webView.load(url)
        } catch (e: Exception) {
            // do nothing
        }
    }

    /**
     * Unlike load, this call is not guarded, so calling it without a view throws a
     * NullPointerException.
     */
    override fun navigateBack(): Boolean = binding!!.webView.navigateBack()

    override fun setCurrentCardId(cardId: String) {
        try {
            binding!!.webView.setCurrentCardId(cardId)
        } catch (e: Exception) {
            // do nothing
        }
    }

    companion object {
        private const val EXTRA_OVERLAY_WEB_VIEW_OPTIONS = "EXTRA_OVERLAY_WEB_VIEW_OPTIONS"
        private const val EXTRA_OPENED_FROM_MAIN_VAS = "EXTRA_OPENED_FROM_MAIN_VAS"

        fun createInstance(overlayWebViewOptions: String?, openedFromMainVas: Boolean): BCUiVasWebViewFragment {
            return BCUiVasWebViewFragmentImpl().apply {
                arguments = Bundle(2).apply {
                    putString(EXTRA_OVERLAY_WEB_VIEW_OPTIONS, overlayWebViewOptions)
                    putBoolean(EXTRA_OPENED_FROM_MAIN_VAS, openedFromMainVas)
                }
            }
        }
    }
}
