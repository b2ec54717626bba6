/*
 * Turns navigation requests into fragment transactions, bottom-sheet changes and external activity
 * launches for the fragment this service was built with. Requests come either from an observable
 * subscribed in subscribeViewRequest, which handles them on the main thread, or from direct calls
 * to executeNavigationRequest, which branches on the request type. Screen changes go through the
 * nearest fragment, walking up from that fragment through its parents, that is a
 * BCUiNavigationHandler, and use its child fragment manager and container. Bottom sheets are found
 * in that manager, or one level below in its primary navigation fragment, by a fixed tag. All
 * subscriptions share one CompositeDisposable, which dispose ends.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BottomSheetModel
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyFragment
import at.privatra.sdk.ui.features.bluebuy.product.ChooseProductFragment
import at.privatra.sdk.ui.features.bottomsheet.BottomSheetFragment
import at.privatra.sdk.ui.features.card.cardcell.CardCellFragment
import at.privatra.sdk.ui.features.card.cardcontainer.CardContainerFragment
import at.privatra.sdk.ui.features.dialog.BCUiDialogFragment
import at.privatra.sdk.ui.features.genericchooser.GenericChooserFragment
import at.privatra.sdk.ui.features.legal.BCUiLegalFragment
import at.privatra.sdk.ui.features.payment.BCUiPaymentFragment
import at.privatra.sdk.ui.features.payment.BCUiPaymentFragmentImpl
import at.privatra.sdk.ui.features.pin.BCUiPinFragment
import at.privatra.sdk.ui.features.scan.BCUiScanFragment
import at.privatra.sdk.ui.features.settings.BCUiSettingsFragment
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialFragment
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewFragment
import at.privatra.sdk.ui.features.webview.BCUiWebViewFragment
import at.privatra.sdk.ui.features.welcome.BCUiWelcomeFragment
import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import timber.log.Timber

/**
 * With a null fragment, getHostActivity returns null, so executeNavigationRequest throws
 * IllegalStateException for every request.
 */
internal class NavigationServiceImpl constructor(private val fragment: Fragment? = null, private val providerRepository: ProviderRepository) : NavigationService {

    companion object {
        /**
         * The same tag is used to show a sheet and to find it again, so both sides must agree.
         */
        private const val BOTTOM_SHEET_TAG = "BottomSheet"
    }

    /**
     * Collects every subscription made in subscribeViewRequest so that dispose can end them
     * together.
     */
    private val disposables = CompositeDisposable()

    override fun subscribeViewRequest(viewRequest: ViewRequest<NavigationRequest>) {
        // Requests are moved to the main thread because the fragment transactions and activity
        // starts below must run there.
        disposables.add(viewRequest.notifications.observeOn(AndroidSchedulers.mainThread()).subscribe({ request ->
            Timber.d("Navigation request $request was received")
            // Catching here keeps one failing request from reaching the error callback, which
            // would end the subscription and drop all later requests.
            try {
                executeNavigationRequest(request)
            } catch (ex: Exception) {
                Timber.e(ex, "Navigation request failed")
            }
        }, { throwable ->
            Timber.e(throwable, "Navigation request failed")
        }))
    }

    override fun executeNavigationRequest(navRequest: NavigationRequest) {
        // When called through the subscription, this exception is caught and only logged.
        val activity = getHostActivity()
                ?: throw IllegalStateException("Can not execute navigation request, because context is null.")

        if (navRequest is RootNavigationRequest) {
            findNavigationHandler(fragment)?.apply {
                (childFragmentManager.primaryNavigationFragment as? BCUiPaymentFragmentImpl)?.view?.visibility = View.INVISIBLE
                try {
                    // Pops back to the first back stack entry and, with popInclusive, removes that
                    // entry too; on an empty back stack getBackStackEntryAt throws and the catch
                    // leaves the stack unchanged.
                    childFragmentManager.popBackStack(childFragmentManager.getBackStackEntryAt(0).id, if (navRequest.popInclusive) FragmentManager.POP_BACK_STACK_INCLUSIVE else 0)
                } catch (ignore: Exception) {
                    // ignore
                }
            }
        } else if (navRequest is BackNavigationRequest) {
            findNavigationHandler(fragment)?.apply {
                // Back on the pin screen finishes the host activity, unless the request allows
                // leaving the pin screen.
                if (childFragmentManager.primaryNavigationFragment is BCUiPinFragment && !navRequest.allowBackFromPin) {
                    getHostActivity()?.finish()
                } else if (childFragmentManager.primaryNavigationFragment is BCUiPaymentFragment &&
                        childFragmentManager.primaryNavigationFragment?.childFragmentManager?.primaryNavigationFragment == null) {
                    // A payment screen with no inner primary fragment has nothing to go back to
                    // inside it, so the activity is finished.
                    getHostActivity()?.finish() ?: return
                } else {
                    // CONTAINER mode always keeps the last entry, OVERLAY mode may pop to empty;
                    // for example, with one entry CONTAINER finishes the activity while OVERLAY
                    // pops.
                    if (childFragmentManager.backStackEntryCount > when(mode) {
                                BCUiNavigationHandler.Mode.CONTAINER -> 1
                                BCUiNavigationHandler.Mode.OVERLAY -> 0
                            }) {
                        // The immediate pop makes the new top fragment primary before the tutorial
                        // check runs.
                        childFragmentManager.popBackStackImmediate()

                        // A tutorial uncovered by the pop is hidden and popped as well, so back
                        // never lands on a tutorial.
                        if (childFragmentManager.primaryNavigationFragment is BCUiTutorialFragment) {
                            (childFragmentManager.primaryNavigationFragment as? BCUiTutorialFragment)?.view?.visibility = View.INVISIBLE
                            childFragmentManager.popBackStack()
                        }
                    } else {
                        getHostActivity()?.finish()
                    }
                }
            }
        } else if (navRequest is BackToNavigationRequest) {
            findNavigationHandler(fragment)?.apply {
                try {
                    // Entry names are fragment class names set in navigateTo; flag 0 keeps the
                    // named entry and pops only those above it.
                    childFragmentManager.popBackStack(navRequest.name, 0)
                } catch (ignore: Exception) {
                    // ignore
                }
            }
        } else if (navRequest is DismissBottomSheet) {
            // Allowing state loss lets the dismissal run even after the host has saved its state.
            findBottomSheet(fragment)?.dismissAllowingStateLoss()
        } else if (navRequest is DismissBottomSheets) {
            val bottomSheets = mutableListOf<BottomSheetFragment>()
            // Walks up from the fragment, adding the sheet found from each level, so sheets under
            // outer handlers are included.
            collectBottomSheets(fragment, bottomSheets)
            bottomSheets.forEach { it.dismissAllowingStateLoss() }
        } else if (navRequest is BackBottomSheetNavigationRequest) {
            // Steps back inside the sheet instead of closing it.
            findBottomSheet(fragment)?.popBackStack()
        } else if (navRequest is MailtoRequest) {
            // The URL goes into an ACTION_VIEW intent; a missing handler app makes startActivity
            // throw, which is not caught here.
            val mailto = Intent(Intent.ACTION_VIEW)
            mailto.data = Uri.parse(navRequest.url)
            ContextCompat.startActivity(activity, mailto, null)
        } else if (navRequest is PhoneRequest) {
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
            val phone = Intent(Intent.ACTION_DIAL)
            phone.data = Uri.parse(navRequest.url)
            ContextCompat.startActivity(activity, phone, null)
        } else if (navRequest is ExternalBrowserRequest) {
            // Unlike mail and phone, a failure to open the browser is only logged.
            try {
                ContextCompat.startActivity(activity, Intent(Intent.ACTION_VIEW, Uri.parse(navRequest.url)), null)
            } catch (ex: Exception) {
                Timber.e(ex)
            }
        } else if (navRequest is ShareRequest) {
            var sendIntent = Intent(Intent.ACTION_SEND)
            sendIntent.type = "text/html"
            sendIntent.putExtra(Intent.EXTRA_TEXT, navRequest.content)
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The chooser makes the user pick a target app each time.
            sendIntent = Intent.createChooser(sendIntent, null)
            ContextCompat.startActivity(activity, sendIntent, null)
        } else if (navRequest is WebViewNavigationRequest) {
            navigateTo(BCUiWebViewFragment.createInstance().apply { load(navRequest.url) })
        } else if (navRequest is TutorialNavigationRequest) {
            navigateTo(BCUiTutorialFragment.createInstance(navRequest.tutorial))
        } else if (navRequest is DialogNavigationRequest) {
            navigateTo(BCUiDialogFragment.createInstance(navRequest.model))
        } else if (navRequest is ScanNavigationRequest) {
            navigateTo(BCUiScanFragment.createInstance())
        } else if (navRequest is SettingsNavigationRequest) {
            navigateTo(BCUiSettingsFragment.createInstance(navRequest.cardMenu))
        } else if (navRequest is PinNavigationRequest) {
            navigateTo(BCUiPinFragment.createInstance(navRequest.changePin, navRequest.useBiometrics))
        } else if (navRequest is WelcomePageNavigationRequest) {
            // Without a back stack entry, navigateTo first clears the whole back stack, so this
            // screen becomes the base screen.
            navigateTo(BCUiWelcomeFragment.createInstance(), false)
        } else if (navRequest is LegalPageNavigationRequest) {
            navigateTo(BCUiLegalFragment.createInstance(), false)
        } else if (navRequest is ChooseProductNavigationRequest) {
            navigateTo(ChooseProductFragment.createInstance(navRequest.machine))
        } else if (navRequest is GenericChooserNavigationRequest) {
            // Forcing lets a new chooser replace one of the same class that is already shown.
            navigateTo(GenericChooserFragment.createInstance(navRequest.title, navRequest.items), force = true)
        } else if (navRequest is GenericChooserFragmentNavigationRequest) {
            navigateTo(navRequest.fragment, force = true)
        } else if (navRequest is BottomSheetNavigationRequest) {
            showBottomSheet(navRequest.model, false)
        } else if (navRequest is BottomSheetWebViewNavigationRequest) {
            // The content is a VAS web view or a plain web view, depending on the request flag;
            // either one gets the URL before the sheet is shown.
            showBottomSheet(BottomSheetModel(title = navRequest.title, hideTitle = navRequest.hideTitle).apply {
                content = if (navRequest.useVasWebView) BCUiVasWebViewFragment.createInstance(null, navRequest.openedFromMainVas).apply {
                    this.load(navRequest.url)
                } else BCUiWebViewFragment.createInstance().apply {
                    this.load(navRequest.url)
                }
            }, false)
        } else if (navRequest is BottomSheetDialogNavigationRequest) {
            showBottomSheet(BottomSheetModel(title = navRequest.title).apply {
                content = BCUiDialogFragment.createInstance(navRequest.model)
            }, navRequest.clearLastBackStackEntry, navRequest.allowForAllNavigationHandlers)
        } else if (navRequest is CardCellNavigationRequest) {
            navigateTo(CardCellFragment.createInstance(navRequest.cardId))
        } else if (navRequest is CardContainerNavigationRequest) {
            navigateTo(CardContainerFragment.createInstance())
        } else if (navRequest is PaymentNavigationRequest) {
            // Go back to an existing payment screen on the back stack instead of opening a new one
            if (findNavigationHandler(fragment)?.let { navigation ->
                        (0 until navigation.childFragmentManager.backStackEntryCount)
                                .map { navigation.childFragmentManager.getBackStackEntryAt(it).name }
                                .contains(BCUiPaymentFragmentImpl::class.java.name)
                    } == true) {
                // Reuses the back-to branch; this works because navigateTo names each entry after
                // its fragment class.
                executeNavigationRequest(BackToNavigationRequest(BCUiPaymentFragmentImpl::class.java.name))
            } else {
                navigateTo(BCUiPaymentFragment.createInstance())
            }
        } else if (navRequest is BluebuyNavigationRequest) {
            // Default flags apply, so no sheet is shown when a child fragment is itself a
            // navigation handler.
            showBottomSheet(BottomSheetModel(title = navRequest.title).apply {
                content = BCUiBluebuyFragment.createInstance(navRequest.vendingMachineSsid)
            })
        }
    }

    private fun getHostActivity(): FragmentActivity? {
        return fragment?.activity
    }

    /**
     * Returns the fragment itself when it is a handler, else the nearest handler ancestor, or null
     * when none exists.
     */
    private fun findNavigationHandler(fragment: Fragment?): BCUiNavigationHandler? {
        if (fragment == null) {
            return null
        } else if (fragment is BCUiNavigationHandler) {
            return fragment as BCUiNavigationHandler?
        } else {
            return findNavigationHandler(fragment.parentFragment)
        }
    }

    private fun findBottomSheet(fragment: Fragment?): BottomSheetFragment? {
        // Looks first in the handler's own manager, then in its primary fragment's child manager;
        // anything that is not a BottomSheetFragment gives null.
        return (findNavigationHandler(fragment)?.childFragmentManager?.findFragmentByTag(BOTTOM_SHEET_TAG)
                ?: findNavigationHandler(fragment)?.childFragmentManager?.primaryNavigationFragment?.childFragmentManager?.findFragmentByTag(BOTTOM_SHEET_TAG)) as? BottomSheetFragment
    }

    private fun collectBottomSheets(fragment: Fragment?, list: MutableList<BottomSheetFragment>) {
        findBottomSheet(fragment)?.let { list.add(it) }
        // Recursion stops at a fragment without a parent.
        fragment?.parentFragment?.let { collectBottomSheets(it, list) }
    }

    /**
     * An open sheet swaps its content through showFragment; otherwise a new sheet is created and
     * shown under the fixed tag in the handler's manager.
     */
    private fun showBottomSheet(model: BottomSheetModel, clearLastBackStackEntry: Boolean = false, allowForAllNavigationHandlers: Boolean = false) {
        // A nested navigation handler takes care of its own bottom sheets
        if (!allowForAllNavigationHandlers && (fragment?.childFragmentManager?.fragments?.find { it is BCUiNavigationHandler } != null)) {
            return
        }

        findNavigationHandler(fragment)?.let { handler ->
            val bottomSheet = findBottomSheet(fragment)
            if (bottomSheet != null) {
                bottomSheet.showFragment(model.title, model.content, clearLastBackStackEntry)
            } else {
                BottomSheetFragment.createInstance(model).show(handler.childFragmentManager, BOTTOM_SHEET_TAG)
            }
        }
    }

    /**
     * Does nothing when no handler is found, or when the current primary fragment has the same
     * class and force is false, so repeated requests do not stack duplicates.
     */
    private fun navigateTo(fragment: Fragment, addToBackStack: Boolean = true, force: Boolean = false) {
        findNavigationHandler(this.fragment)?.let { handler ->
            if (handler.childFragmentManager.primaryNavigationFragment?.javaClass != fragment.javaClass || force) {
                if (!addToBackStack) {
                    try {
                        // A null name with the inclusive flag pops every entry, leaving an empty
                        // back stack.
                        handler.childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    } catch (ignore: Exception) {
                        // ignore
                    }
                }

                with(handler.childFragmentManager.beginTransaction()) {
                    replace(R.id.fragmentContainer, fragment)
                    // The class name given here is what the back-to and payment branches look up.
                    if (addToBackStack) addToBackStack(fragment.javaClass.name)
                    // Making the new fragment primary is what the back and payment checks read
                    // later.
                    setPrimaryNavigationFragment(fragment)
                    // Commit is allowed after the state has been saved, at the cost of possibly
                    // losing this change if the activity is recreated.
                    commitAllowingStateLoss()
                }
            }
        }
    }

    override fun dispose() {
        // Ends all subscriptions; this is what the isDisposed result reports.
        disposables.dispose()
    }

    override fun isDisposed(): Boolean {
        return disposables.isDisposed
    }
}
