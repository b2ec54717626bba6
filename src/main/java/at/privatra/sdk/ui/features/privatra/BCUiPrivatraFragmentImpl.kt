/*
 * Hosts the SDK's UI by passing an optional menu list through fragment arguments to the view model
 * and wiring the view model's navigation, message and permission request streams to injected
 * services. onCreate does the wiring before any view exists, and onViewCreated then initializes
 * the view model and shows the first view. The subscribed services are disposed in onDestroy.
 */
package at.privatra.sdk.ui.features.privatra

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import at.privatra.sdk.token.BCCardMenuSectionItem
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.BCUiSdk
import at.privatra.sdk.ui.features.provider.BCUiContextProviderImpl
import at.privatra.sdk.ui.injection.InjectionModules
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.viewservices.message.MessageService
import at.privatra.sdk.ui.presentation.viewservices.navigation.BackNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationService
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionService
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService
import at.privatra.sdk.ui.presentation.viewservices.statusbar.StatusBarColorManager
import at.privatra.sdk.ui.utils.timber.TimberDebugTree
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.stateViewModel
import org.koin.core.parameter.parametersOf
import timber.log.Timber

internal class BCUiPrivatraFragmentImpl :
  BCUiPrivatraFragment(),
  KoinComponent
{
  companion object {
    private const val EXTRA_MENU_ITEMS = "EXTRA_MENU_ITEMS"

    /**
     * Arguments are attached only for a non-null list, so a null list leaves arguments null and
     * onViewCreated skips initialize. The list is copied into an ArrayList because
     * putParcelableArrayList accepts only that type.
     */
    fun createInstance(menuItemList: List<BCCardMenuSectionItem>? = null): BCUiPrivatraFragment =
      BCUiPrivatraFragmentImpl().apply {
        menuItemList?.let {
          arguments = Bundle(1).apply {
            putParcelableArrayList(EXTRA_MENU_ITEMS, ArrayList(menuItemList.toList()))
          }
        }
      }
  }

  private val viewModel by stateViewModel<BCUiPrivatraViewModel>()
  private val navigationService by inject<NavigationService> { parametersOf(this) }
  private val messageService by inject<MessageService> { parametersOf(this) }
  private val progressService by inject<ProgressService> { parametersOf(this) }
  private val permissionService by inject<PermissionService> { parametersOf(this) }
  private val statusBarColorManager by inject<StatusBarColorManager> { parametersOf(this) }
  private lateinit var disposables: CompositeDisposable

  init {
    // Timber's forest is process-wide, so this check stops repeated fragment instances from
    // planting duplicate debug trees and logging each line twice.
    if (Timber.forest().none { it is TimberDebugTree }) {
      Timber.plant(TimberDebugTree())
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Runs before super.onCreate and before any lazily injected field below is first read.
    InjectionModules.init(context = requireContext())

    super.onCreate(savedInstanceState)
    activity?.setTheme(R.style.BCUi_Theme)
    // rollbackColor lives in the companion, so only the first instance captures the activity's
    // status bar color, and later instances keep that original value.
    if (StatusBarColorManager.rollbackColor == null) {
      StatusBarColorManager.rollbackColor = activity?.window?.statusBarColor
    }
    disposables = CompositeDisposable()
    lifecycle.addObserver(statusBarColorManager)
    navigationService.subscribeViewRequest(viewModel.navigationRequest)
    messageService.subscribeMessageRequests(viewModel.messageRequest)
    permissionService.subscribePermissionRequest(viewModel.permissionRequest)
    viewModel.progressService = progressService
    // These services are disposed together in onDestroy, which ends their subscriptions to the
    // view model streams.
    disposables.addAll(navigationService, messageService, permissionService)
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.bcui_fragment_privatra, container, false)
  }

  override fun onDestroy() {
    permissionService.dispose()
    disposables.dispose()
    super.onDestroy()
  }

  override fun onHiddenChanged(hidden: Boolean) {
    super.onHiddenChanged(hidden)
    // Only hiding pauses the view model; becoming visible again triggers nothing here.
    if (hidden) {
      viewModel.onPause()
    }
  }

  override fun onViewCreated(
    view: View,
    savedInstanceState: Bundle?
  ) {
    super.onViewCreated(view, savedInstanceState)
    // Replaced on every view creation so the provider holds the current activity.
    BCUiSdk.setContextProvider(BCUiContextProviderImpl(requireActivity()))
    arguments?.let {
      viewModel.initialize(it.getParcelableArrayList(EXTRA_MENU_ITEMS))
    }

    viewModel.toFirstView()
  }

  // Always reports the press as consumed and leaves the back step itself to the navigation
  // service.
  override fun onBackPressed(): Boolean {
    navigationService.executeNavigationRequest(BackNavigationRequest())
    return true
  }
}
