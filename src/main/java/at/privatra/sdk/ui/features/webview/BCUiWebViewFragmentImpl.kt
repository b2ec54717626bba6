/*
 * Hosts the SDK web view in a fragment: it sets the view model's user agent and callback on the
 * web view, and listens to webview events from the notification repository to drive the progress
 * bar. Events travel from the web view through the view model's callback into the repository and
 * back to handleEvent. Navigation requests from the view model go through the navigation service
 * for the whole fragment lifetime, while the event subscription lives only as long as the view.
 */
package at.privatra.sdk.ui.features.webview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.databinding.BcuiFragmentWebviewBinding
import at.privatra.sdk.ui.injection.InjectionModules
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.extensions.setBooleanVisibility
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationService
import at.privatra.sdk.ui.utils.rx.subscribeMain

import io.reactivex.rxjava3.disposables.CompositeDisposable

import org.koin.androidx.viewmodel.ext.android.stateViewModel
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

internal class BCUiWebViewFragmentImpl : BCUiWebViewFragment(), KoinComponent {
    private val viewModel: BCUiWebViewViewModel by stateViewModel()
    private var url: String? = null
    private lateinit var disposables: CompositeDisposable
    private val viewDisposables = CompositeDisposable()
    private var binding: BcuiFragmentWebviewBinding? = null
    private val navigationService: NavigationService by inject { parametersOf(this) }
    private val notificationRepository: NotificationRepository by inject()

    companion object {
        fun createInstance(): BCUiWebViewFragment = BCUiWebViewFragmentImpl()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Sets up injection before the lazy viewModel and navigationService delegates are first
        // read below.
        InjectionModules.init(requireContext())
        super.onCreate(savedInstanceState)
        disposables = CompositeDisposable()
        navigationService.subscribeViewRequest(viewModel.navigationRequest)
        // Adding the service ties its subscription to disposables, which are disposed in
        // onDestroy.
        disposables.addAll(navigationService)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = BcuiFragmentWebviewBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupWebView()
    }

    override fun onDestroyView() {
        // Calling clear rather than dispose keeps viewDisposables usable when the view is
        // recreated.
        viewDisposables.clear()
        binding = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    private fun setupWebView() {
        viewDisposables.add(notificationRepository.webViewEvent.subscribeMain(::handleEvent))
        binding!!.webView.setUserAgent(viewModel.userAgent)
        binding!!.webView.callback = viewModel.webViewCallback
        // Loads a URL that load received before the view existed.
        url?.let { load(it) }
    }

    private fun handleEvent(event: BCUiWebViewEvent) {
        when (event) {
            is BCUiWebViewEventOnLoading -> {
                // When the bar is disabled, a stop event may still hide it, but a start event
                // never shows it.
                if (isProgressBarEnabled || !event.isLoading) {
                    binding!!.progress.setBooleanVisibility(event.isLoading)
                }
            }
            is BCUiWebViewEventOnLoadingProgressChanged -> {
                if (isProgressBarEnabled) {
                    binding!!.progress.progress = event.progress
                }
            }
            else -> {
                // noop
            }
        }
    }

    override fun load(url: String) {
        this.url = url
        try {
            // Before onCreateView, binding!! throws and the catch discards the exception; the URL
            // stored above is loaded later by setupWebView.
            binding!!.webView.load(url)
        } catch (ignored: Exception) {
        }
    }

    /**
     * This only works while binding is set, between onCreateView and onDestroyView.
     */
    override fun navigateBack(): Boolean = binding!!.webView.navigateBack()
}
