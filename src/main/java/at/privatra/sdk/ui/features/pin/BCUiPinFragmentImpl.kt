/*
 * Hosts the PIN screen. The companion packs three flags into the fragment arguments. onCreate
 * routes the view model's navigation and message requests to injected services, and bindViewModel
 * initializes the view model from those arguments and binds its streams to the pin view.
 * Fragment-scoped subscriptions live in disposables, which spans onCreate to onDestroy, while view
 * subscriptions live in viewDisposables, which spans one view lifetime.
 */
package at.privatra.sdk.ui.features.pin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.databinding.BcuiFragmentPinBinding
import at.privatra.sdk.ui.injection.InjectionModules
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.binding.viewLifecycleLazy
import at.privatra.sdk.ui.presentation.extensions.setBooleanVisibility
import at.privatra.sdk.ui.presentation.viewservices.message.MessageService
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationService
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService
import at.privatra.sdk.ui.presentation.viewservices.statusbar.StatusBarColorManager
import at.privatra.sdk.ui.utils.rx.subscribeMain

import io.reactivex.rxjava3.disposables.CompositeDisposable

import org.koin.androidx.viewmodel.ext.android.stateViewModel
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

internal class BCUiPinFragmentImpl : BCUiPinFragment(), KoinComponent {
    /**
     * onCreateView replaces this with a binding inflated against the container; the lambda itself
     * inflates one without a parent.
     */
    private var binding by viewLifecycleLazy { BcuiFragmentPinBinding.inflate(layoutInflater, null, false) }
    private val viewModel by stateViewModel<BCUiPinViewModel>()

    /**
     * Each service gets this fragment as a Koin parameter and is resolved lazily, on first use in
     * onCreate.
     */
    private val navigationService by inject<NavigationService> { parametersOf(this) }
    private val messageService by inject<MessageService> { parametersOf(this) }
    private val progressService by inject<ProgressService> { parametersOf(this) }
    private val statusBarColorManager by inject<StatusBarColorManager> { parametersOf(this) }

    private lateinit var disposables: CompositeDisposable
    private val viewDisposables = CompositeDisposable()

    companion object {
        // These argument keys must match the ones read in bindViewModel.
        fun createInstance(changePin: Boolean, preferBiometrics: Boolean = false, showInfoButton: Boolean): BCUiPinFragment {
            return BCUiPinFragmentImpl().apply {
                val args = Bundle(1)
                args.putBoolean("EXTRA_CHANGE_PIN", changePin)
                args.putBoolean("EXTRA_USE_BIOMETRICS", preferBiometrics)
                args.putBoolean("EXTRA_SHOW_PIN_INFO_BUTTON", showInfoButton)
                arguments = args
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and before the lazy view model and services below are first
        // touched, since resolving them needs the injection modules set up.
        InjectionModules.init(requireContext())
        super.onCreate(savedInstanceState)
        activity?.setTheme(R.style.BCUi_Theme)
        disposables = CompositeDisposable()
        navigationService.subscribeViewRequest(viewModel.navigationRequest)
        messageService.subscribeMessageRequests(viewModel.messageRequest)
        viewModel.progressService = progressService
        // Disposing disposables in onDestroy therefore ends both request subscriptions, while the
        // status bar manager follows the lifecycle as an observer instead.
        disposables.addAll(navigationService, messageService)
        lifecycle.addObserver(statusBarColorManager)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = BcuiFragmentPinBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        // clear rather than dispose keeps the composite usable, because bindViewModel refills the
        // same instance when the view is created again.
        viewDisposables.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViewModel()
    }

    private fun bindViewModel() {
        // Missing values default to false; without any arguments initialize is skipped, but the
        // bindings below still run.
        arguments?.let { args ->
            val act = this.requireActivity()
            viewModel.initialize(
                args.getBoolean("EXTRA_CHANGE_PIN", false),
                args.getBoolean("EXTRA_USE_BIOMETRICS", false),
                args.getBoolean("EXTRA_SHOW_PIN_INFO_BUTTON", false),
                act
            )
        }
        binding.environmentHint.setBooleanVisibility(viewModel.environmentHintVisible)
        viewDisposables.add(viewModel.getPinViewModel().subscribeMain {
            binding.pinView.viewModel = it
        })
        viewDisposables.add(viewModel.getVisibility().subscribeMain {
            binding.pinView.setBooleanVisibility(it)
        })
        viewDisposables.add(viewModel.getSettingsVisible().subscribeMain {
            // If the pin view has no settingsButton, the visibility update does nothing.
            binding.pinView.findViewById<ImageView>(R.id.settingsButton)?.apply {
                this.setBooleanVisibility(it)
            }
        })
    }
}
