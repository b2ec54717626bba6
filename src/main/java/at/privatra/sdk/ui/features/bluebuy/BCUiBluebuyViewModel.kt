/*
 * Drives the Bluebuy flow from choosing a payable account to connecting a vending machine and
 * picking a product, reporting each UI step as a navigation request plus a progress flag.
 * initialize starts it: it subscribes to the connected-machine and product-chooser streams, then
 * picks accounts by app type and opens an error, the machine chooser or an account chooser. The
 * machine chooser path subscribes to scan results and chooser selections, shows the chooser and
 * starts a scan in viewModelScope. A selected machine is connected, and the connected-machine
 * stream then opens a product or generic chooser.
 */
package at.privatra.sdk.ui.features.bluebuy

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import at.privatra.sdk.token.BCUiSdkConfig
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.bluebuy.BlueBuyRepository
import at.privatra.sdk.ui.business.bluebuy.VendingMachine
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.models.BCUiBluebuyNotSupportedError
import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.business.models.BCUiNoPayableAccountsError
import at.privatra.sdk.ui.business.models.BCUiPayableAccount
import at.privatra.sdk.ui.business.models.GenericChooserModel
import at.privatra.sdk.ui.business.models.map
import at.privatra.sdk.ui.business.models.toGenericChooserModel
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.features.bluebuy.product.ChooseProductViewEvent
import at.privatra.sdk.ui.features.bluebuy.product.ChooseProductViewEventOnSelected
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnCardChanged
import at.privatra.sdk.ui.features.genericchooser.GenericChooserFragment
import at.privatra.sdk.ui.features.genericchooser.GenericChooserViewEvent
import at.privatra.sdk.ui.features.genericchooser.GenericChooserViewEventOnSelected
import at.privatra.sdk.ui.presentation.extensions.getBluebuyErrorNoMachines
import at.privatra.sdk.ui.presentation.extensions.toDialogModel
import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.message.MessageRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.BackNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.ChooseProductNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.DialogNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.DismissBottomSheets
import at.privatra.sdk.ui.presentation.viewservices.navigation.GenericChooserFragmentNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.GenericChooserNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionRequest
import at.privatra.sdk.ui.utils.rx.Nullable
import at.privatra.sdk.ui.utils.rx.subscribeIO

import kotlinx.coroutines.launch

import io.reactivex.rxjava3.core.Observable

import io.reactivex.rxjava3.disposables.CompositeDisposable

import com.jakewharton.rxrelay3.BehaviorRelay

import timber.log.Timber

/**
 * The card provider must already be set in providerRepository when initialize runs, or initialize
 * throws.
 */
internal class BCUiBluebuyViewModel(
    private val context: Application,
    private val cardRepository: CardRepository,
    private val notificationRepository: NotificationRepository,
    private val blueBuyRepository: BlueBuyRepository,
    private val providerRepository: ProviderRepository
) : ViewModel() {
    /**
     * Holds every Rx subscription made here so onCleared can dispose them together.
     */
    private val disposables = CompositeDisposable()

    /**
     * Kept as the concrete type so this class can call raise; navigationRequest exposes the same
     * object as a ViewRequest.
     */
    private val navigationRequestImpl = ViewRequestImpl<NavigationRequest>()
    val navigationRequest: ViewRequest<NavigationRequest> = navigationRequestImpl
    val messageRequest: ViewRequest<MessageRequest> = ViewRequestImpl()
    val permissionRequest: ViewRequest<PermissionRequest> = ViewRequestImpl()

    /**
     * BehaviorRelay replays the latest progress value to new subscribers and holds no value until
     * the first accept.
     */
    private val showProgressSubject = BehaviorRelay.create<Boolean>()
    val showProgress: Observable<Boolean> = showProgressSubject

    /**
     * Event subscriptions are set up before any chooser or dialog is raised. A null scanTarget
     * scans for any machine; a non-null one is passed on as the merchant id to scan for.
     */
    fun initialize(scanTarget: String?) {
        observeEvents()

        val cardProvider = providerRepository.cardProvider
            ?: throw Exception("Card provider not set!")
        // MERCHANT_SCAN offers only the current payable account, or none if it is null; USER_SCAN
        // offers all of the provider's payable accounts.
        val payableAccounts = when (cardRepository.appType) {
            BCUiSdkConfig.AppType.MERCHANT_SCAN -> listOfNotNull(cardProvider.currentPayableAccount)
            BCUiSdkConfig.AppType.USER_SCAN -> cardProvider.payableAccounts
        }

        // Example: zero accounts show the no-accounts dialog, one goes straight to the machine
        // chooser, and two or more open the account chooser first.
        when (payableAccounts.size) {
            0 -> showError(BCUiNoPayableAccountsError)
            1 -> openMachineChooser(scanTarget, payableAccounts.first())
            else -> openAccountChooser(scanTarget, payableAccounts)
        }
    }

    private fun observeEvents() {
        disposables.add(blueBuyRepository.connectedVendingMachine.subscribeIO(this::handleConnectedMachine))
        disposables.add(notificationRepository.getChooseProductViewEvent().subscribeIO(this::handleProductChooserEvent))
    }

    /**
     * The lambda handed to the dialog model raises DismissBottomSheets, closing the flow's sheets.
     */
    private fun showError(error: BCUiError) {
        navigationRequestImpl.raise(
            DialogNavigationRequest(model = error.toDialogModel(context) {
                navigationRequestImpl.raise(DismissBottomSheets)
            })
        )
    }

    /**
     * Only product selection is handled and other event kinds are ignored.
     */
    private fun handleProductChooserEvent(event: ChooseProductViewEvent) {
        when (event) {
            is ChooseProductViewEventOnSelected -> {
                viewModelScope.launch {
                    try {
                        blueBuyRepository.didSelectProduct(event.product)
                    } catch (error: Exception) {
                        // A failure is mapped to a BCUiError and posted as an error event instead
                        // of being rethrown.
                        notificationRepository.post(BCUiBluebuyViewEventOnError(error.map()))
                    }
                }
            }
        }
    }

    private fun handleMachineChooserEvent(event: GenericChooserViewEvent) {
        when (event) {
            is GenericChooserViewEventOnSelected -> {
                // blockingFirst reads the current machine list synchronously, so event.index must
                // refer to the same list the chooser was filled from; an index outside it throws.
                val machine = blueBuyRepository.getVendingMachines().blockingFirst()[event.index]
                viewModelScope.launch {
                    // Progress goes on before connecting and off in finally, so it clears on both
                    // success and failure.
                    showProgressSubject.accept(true)
                    try {
                        blueBuyRepository.connect(machine)
                    } catch (error: Exception) {
                        notificationRepository.post(BCUiBluebuyViewEventOnError(error.map()))
                    } finally {
                        showProgressSubject.accept(false)
                    }
                }
            }
        }
    }

    /**
     * Runs for each emission of the connected-machine stream; an empty Nullable does nothing. A
     * machine with null or empty products gets a generic chooser with a fixed title and null
     * models; otherwise the product chooser opens for that machine.
     */
    private fun handleConnectedMachine(nullable: Nullable<VendingMachine>) {
        nullable.value?.let { machine ->
            if (machine.products.isNullOrEmpty()) {
                val title = context.getString(R.string.bcui_blueBuy_productchooserview_onMachine_title)
                navigationRequestImpl.raise(GenericChooserNavigationRequest(title, null))
            } else {
                navigationRequestImpl.raise(ChooseProductNavigationRequest(machine))
            }
        }
    }

    /**
     * Progress is always cleared. When found is false, a dialog offers retry, which navigates back
     * and scans again for the same scanTarget, or close, which dismisses the bottom sheets.
     */
    private fun handleScanFinished(scanTarget: String?, found: Boolean) {
        showProgressSubject.accept(false)

        if (!found) {
            navigationRequestImpl.raise(
                DialogNavigationRequest(
                    model = getBluebuyErrorNoMachines(
                        context,
                        onRetry = {
                            navigationRequestImpl.raise(BackNavigationRequest())

                            // start scan again for retry
                            viewModelScope.launch {
                                blueBuyRepository.startScanForVendingMachines(fromMerchantId = scanTarget)
                            }
                        },
                        onClose = {
                            navigationRequestImpl.raise(DismissBottomSheets)
                        })
                )
            )
        }
    }

    /**
     * Fills the chooser with machine titles, in list order, only while the fragment is added; any
     * exception from update is logged instead of reaching the Rx subscription.
     */
    private fun updateMachineChooser(fragment: GenericChooserFragment, machines: List<VendingMachine>) {
        try {
            if (fragment.isAdded) {
                fragment.update(machines.map { GenericChooserModel(it.title) })
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    private fun openMachineChooser(scanTarget: String?, account: BCUiPayableAccount) {
        // Accounts without Bluebuy get an error and return before any subscription or scan is
        // started.
        if (!account.isBluebuy) {
            showError(BCUiBluebuyNotSupportedError)
            return
        }
        // The scan-finished subscription is added before the scan starts at the end of this
        // method.
        disposables.add(blueBuyRepository.onScanFinished.subscribeIO {
            handleScanFinished(scanTarget, it)
        })

        // With a scanTarget, the connect headline is formatted with that target; without one, the
        // generic chooser headline is used.
        val headline = if (scanTarget != null) {
            String.format(
                context.getString(R.string.bcui_blueBuy_machineConnect_headline),
                scanTarget
            )
        } else {
            context.getString(R.string.bcui_blueBuy_machinechooserview_headline)
        }


        GenericChooserFragment.createInstance(headline, null).also { fragment ->
            navigationRequestImpl.raise(GenericChooserFragmentNavigationRequest(fragment))
            // Selections made in this chooser are handled by handleMachineChooserEvent.
            disposables.add(notificationRepository.getGenericChooserViewEvent().subscribeIO(this::handleMachineChooserEvent))
            // Only an untargeted scan streams the machine list into the chooser; with a scanTarget
            // the fragment gets no machine updates from here.
            if (scanTarget == null) {
                disposables.add(blueBuyRepository.getVendingMachines().subscribeIO { machines ->
                    updateMachineChooser(fragment, machines)
                })
            }
        }

        // The scan is started last, after the subscriptions above and the chooser request.
        viewModelScope.launch {
            blueBuyRepository.startScanForVendingMachines(fromMerchantId = scanTarget)
        }
    }

    private fun openAccountChooser(scanTarget: String?, accounts: List<BCUiPayableAccount>) {
        // take(1) ends this subscription after the first chooser event, so later machine-chooser
        // selections on the same stream do not reach handleAccountChosen; if that first event is
        // not a selection, nothing follows.
        disposables.add(notificationRepository.getGenericChooserViewEvent().take(1L).subscribeIO {
            handleAccountChosen(accounts, scanTarget, it)
        })
        val headline = context.getString(R.string.bcui_blueBuy_accountchooserview_headline)
        // Models keep the order of accounts, so the chooser's index maps straight back into
        // accounts.
        val models = accounts.map { it.toGenericChooserModel() }
        GenericChooserFragment.createInstance(headline, models).also {
            navigationRequestImpl.raise(GenericChooserFragmentNavigationRequest(it))
        }
    }

    private fun handleAccountChosen(
        accounts: List<BCUiPayableAccount>,
        scanTarget: String?,
        event: GenericChooserViewEvent
    ) {
        when (event) {
            is GenericChooserViewEventOnSelected -> {
                val account = accounts[event.index]
                // A card-changed event with the chosen account's cardId is posted before the
                // machine chooser opens for that account.
                notificationRepository.post(BCUiCardViewEventOnCardChanged(account.cardId))
                openMachineChooser(
                    scanTarget = scanTarget,
                    account = account
                )
            }
        }
    }

    /**
     * Disposes every Rx subscription; coroutines launched in viewModelScope are cancelled by the
     * ViewModel itself.
     */
    override fun onCleared() {
        disposables.dispose()
        super.onCleared()
    }
}
