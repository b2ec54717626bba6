/*
 * Hosts the bluebuy flow in a fragment. It feeds the view model's navigation, message and
 * permission request streams into view services, shows a loading fragment supplied by the provider
 * repository in a child container, and switches between that and the content as the view model
 * reports progress. The services live from onCreate to onDestroy, and the progress subscription
 * lives from onCreateView to onDestroyView. The machine id travels in the arguments bundle and
 * reaches the view model in onViewCreated.
 */
package at.privatra.sdk.ui.features.bluebuy

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.databinding.BcuiFragmentBluebuyBinding
import at.privatra.sdk.ui.features.provider.BCUiLoadingIndicatorStyle
import at.privatra.sdk.ui.injection.InjectionModules
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.binding.viewLifecycleLazy
import at.privatra.sdk.ui.presentation.extensions.isDarkMode
import at.privatra.sdk.ui.presentation.viewservices.message.MessageService
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationService
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionService
import at.privatra.sdk.ui.presentation.viewservices.statusbar.StatusBarColorManager
import at.privatra.sdk.ui.utils.rx.subscribeMain
import at.privatra.sdk.ui.utils.timber.TimberDebugTree
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.stateViewModel
import org.koin.core.parameter.parametersOf
import timber.log.Timber

/**
 * Fragment implementation that handles the bluebuy flow.
 */
internal class BCUiBluebuyFragmentImpl : BCUiBluebuyFragment(), KoinComponent {

    /**
     * onCreateView assigns this with a binding inflated against the real container.
     */
    private var binding by viewLifecycleLazy { BcuiFragmentBluebuyBinding.inflate(layoutInflater, null, false) }
    private val viewModel: BCUiBluebuyViewModel by stateViewModel()

    private val navigationService: NavigationService by inject { parametersOf(this) }
    private val messageService: MessageService by inject { parametersOf(this) }
    private val permissionService: PermissionService by inject { parametersOf(this) }
    private val statusBarColorManager: StatusBarColorManager by inject { parametersOf(this) }
    private val providerRepository: ProviderRepository by inject()

    /**
     * lateinit because each onCreate builds a new one. viewDisposables is only cleared, never
     * disposed, so it can take new subscriptions each time the view is recreated.
     */
    private lateinit var disposables: CompositeDisposable
    private val viewDisposables = CompositeDisposable()

    companion object {
        private const val EXTRA_MACHINE = "EXTRA_MACHINE"

        // A null id is stored as it is. Because arguments are always set here, onViewCreated calls
        // initialize for every instance built this way.
        fun createInstance(machineId: String?): BCUiBluebuyFragment {
            val fragment = BCUiBluebuyFragmentImpl()
            val args = Bundle(1)
            args.putString(EXTRA_MACHINE, machineId)
            fragment.arguments = args
            return fragment
        }
    }

    init {
        // The debug tree is planted only when the forest holds none, so later instances do not add
        // duplicate log trees.
        if (Timber.forest().none { it is TimberDebugTree }) Timber.plant(TimberDebugTree())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and before any injected property is first read, because the
        // inject and stateViewModel delegates resolve lazily on first access.
        InjectionModules.init(requireContext())
        super.onCreate(savedInstanceState)
        activity?.setTheme(R.style.BCUi_Theme)
        // Created anew on each onCreate; onDestroy disposes it.
        disposables = CompositeDisposable()
        lifecycle.addObserver(statusBarColorManager)
        navigationService.subscribeViewRequest(viewModel.navigationRequest)
        messageService.subscribeMessageRequests(viewModel.messageRequest)
        permissionService.subscribePermissionRequest(viewModel.permissionRequest)
        // Collecting the services here lets onDestroy dispose all their request subscriptions in
        // one call.
        disposables.addAll(navigationService, messageService, permissionService)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = BcuiFragmentBluebuyBinding.inflate(inflater, container, false)

        // Dark mode picks the LIGHT indicator and any other case picks DARK; a null context counts
        // as not dark.
        val loadingIndicatorStyle = if (context?.isDarkMode == true) BCUiLoadingIndicatorStyle.LIGHT else BCUiLoadingIndicatorStyle.DARK
        // Without a loading view provider the screen cannot be built, so this throws instead of
        // continuing.
        val loadingView = providerRepository.loadingViewProvider?.getLoadingView(loadingIndicatorStyle)
            ?: throw Exception("Loading view provider provider not set!")

        // Skips the transaction if the provider returns a fragment that is already added.
        // commitAllowingStateLoss does not throw when state was already saved, but the change may
        // be lost on restore.
        if (!loadingView.isAdded) {
            childFragmentManager.beginTransaction().apply {
                replace(R.id.loadingContainer, loadingView)
                commitAllowingStateLoss()
            }
        }

        // Each new view adds its own subscription, and onDestroyView clears it so
        // updateLoadingState never touches a binding from a destroyed view.
        viewDisposables.add(viewModel.showProgress.subscribeMain(::updateLoadingState))

        return binding.root
    }

    override fun onDestroyView() {
        viewDisposables.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.also {
            viewModel.initialize(it.getString(EXTRA_MACHINE))
        }
    }

    private fun updateLoadingState(show: Boolean) {
        // Exactly one container is visible at a time; INVISIBLE keeps the hidden one's layout
        // space.
        binding.fragmentContainer.visibility = if (show) View.INVISIBLE else View.VISIBLE
        binding.loadingContainer.visibility = if (show) View.VISIBLE else View.INVISIBLE
    }

}
