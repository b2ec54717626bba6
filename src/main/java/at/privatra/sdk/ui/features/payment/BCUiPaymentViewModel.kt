/*
 * Coordinates the payment screen by turning events from the shared NotificationRepository streams
 * into navigation and message requests that the view observes, and by driving the mCommerce
 * URL-scheme flow. The constructor sets the layout flags once and subscribes one handler per event
 * stream. It then posts a ready event and replays any pending promo code or lookup data. Scanned
 * or passed codes go through processQrCode, which either starts the Bluetooth connect flow or asks
 * CardRepository to resolve the code and maps the response to a sheet, browser or dialog. Rx
 * subscriptions live in disposables and the mCommerce timer in subscription, and onCleared
 * releases both; coroutine work runs in viewModelScope.
 */
package at.privatra.sdk.ui.features.payment

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Build

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import at.privatra.sdk.token.BCLog
import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.token.BCTokenNoNetworkException
import at.privatra.sdk.token.BCTokenQRCodeResponse
import at.privatra.sdk.token.BCUiSdkConfig
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.business.models.BCUiGenericError
import at.privatra.sdk.ui.business.models.BCUiNetworkError
import at.privatra.sdk.ui.business.models.BCUiPayableAccount
import at.privatra.sdk.ui.business.models.BottomSheetModel
import at.privatra.sdk.ui.business.models.Currency
import at.privatra.sdk.ui.business.models.MCommerceData
import at.privatra.sdk.ui.business.models.MiniAppData
import at.privatra.sdk.ui.business.models.PaymentModel
import at.privatra.sdk.ui.business.models.toGenericChooserModel
import at.privatra.sdk.ui.business.models.map
import at.privatra.sdk.ui.business.notification.BCUiTrackingEventOnOnboardingStarted
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyViewEvent
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyViewEventOnError
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyViewEventOnRequestPayment
import at.privatra.sdk.ui.features.bluebuy.BCUiBluebuyViewEventOnSuccess
import at.privatra.sdk.ui.features.bottomsheet.BottomSheetViewEvent
import at.privatra.sdk.ui.features.bottomsheet.BottomSheetViewEventOnClose
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnMCommerceCancelled
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnMCommerceError
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnOverlayMiniAppResult
import at.privatra.sdk.ui.features.card.BCUICardViewEventOnTokenBurned
import at.privatra.sdk.ui.features.card.BCUiCardViewEvent
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnCancelOnboarding
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnCardChanged
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnDeleteAccount
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnLoadDeepLink
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnLoadExternal
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnLoadInternal
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnOnboarding
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnReloadBarcode
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnScanClicked
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnSettingsClicked
import at.privatra.sdk.ui.features.card.BCUiCardViewEventOnWarningClicked
import at.privatra.sdk.ui.features.genericchooser.GenericChooserFragment
import at.privatra.sdk.ui.features.genericchooser.GenericChooserViewEvent
import at.privatra.sdk.ui.features.genericchooser.GenericChooserViewEventOnSelected
import at.privatra.sdk.ui.features.scan.BCUiScanViewEvent
import at.privatra.sdk.ui.features.scan.BCUiScanViewEventOnBluetoothButton
import at.privatra.sdk.ui.features.scan.BCUiScanViewEventOnClose
import at.privatra.sdk.ui.features.scan.BCUiScanViewEventOnError
import at.privatra.sdk.ui.features.scan.BCUiScanViewEventOnScan
import at.privatra.sdk.ui.features.settings.BCUiSettingsFragment
import at.privatra.sdk.ui.features.settings.BCUiSettingsViewEvent
import at.privatra.sdk.ui.features.settings.BCUiSettingsViewEventOnLoad
import at.privatra.sdk.ui.features.settings.BCUiSettingsViewEventOnOnboardingClicked
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEvent
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventOnClose
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventOnError
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventOnLoad
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventOnOnboarding
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventOnOverlayWebView
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventOnPayment
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewEventOnScanner
import at.privatra.sdk.ui.features.vas.BCUiVasWebViewFragment
import at.privatra.sdk.ui.features.webview.BCUiWebViewEvent
import at.privatra.sdk.ui.features.webview.BCUiWebViewEventOnClose
import at.privatra.sdk.ui.features.webview.BCUiWebViewEventOnError
import at.privatra.sdk.ui.presentation.extensions.getCancelButton
import at.privatra.sdk.ui.presentation.extensions.getCloseButton
import at.privatra.sdk.ui.presentation.extensions.getCustomString
import at.privatra.sdk.ui.presentation.extensions.isNullOrEmpty
import at.privatra.sdk.ui.presentation.extensions.toDialogModel
import at.privatra.sdk.ui.presentation.views.cardheader.CardHeaderViewModel
import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.message.DialogRequest
import at.privatra.sdk.ui.presentation.viewservices.message.DismissRequest
import at.privatra.sdk.ui.presentation.viewservices.message.MessageRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.BackNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.BottomSheetDialogNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.BottomSheetNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.BottomSheetWebViewNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.DismissBottomSheets
import at.privatra.sdk.ui.presentation.viewservices.navigation.ExternalBrowserRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationEventForPaymentView
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.navigation.RootNavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.onboarding.OnboardingService
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService
import at.privatra.sdk.ui.utils.coroutines.runWithProgress
import at.privatra.sdk.ui.utils.rx.subscribeIO

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.launch

import com.jakewharton.rxrelay3.BehaviorRelay
import io.reactivex.rxjava3.core.Observable

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Holds no view references: the view consumes navigationRequest, messageRequest and the
 * BehaviorRelay flags, and may assign progressService so that coroutine work can toggle the
 * progress indicator.
 */
internal class BCUiPaymentViewModel(
  internal val context: Application,
  internal val cardRepository: CardRepository,
  internal val notificationRepository: NotificationRepository,
  internal val providerRepository: ProviderRepository,
  private val settingsRepository: SettingsRepository,
  private val pinRepository: PinRepository,
  private val onboardingService: OnboardingService
) : ViewModel() {

  /**
   * Collects the long-lived subscriptions made by this view model, including the one-shot take(1)
   * listeners added later; all are disposed together in onCleared.
   */
  private val disposables = CompositeDisposable()

  /**
   * Stays null until assigned from outside. Every use goes through ?., so with no service the
   * progress indicator is not toggled and nothing fails.
   */
  var progressService: ProgressService? = null

  /**
   * Requests are raised internally through the Impl, while the view only sees the read-only
   * ViewRequest type of the same object.
   */
  internal val navigationRequestImpl = ViewRequestImpl<NavigationRequest>()
  val navigationRequest: ViewRequest<NavigationRequest> = navigationRequestImpl
  private val messageRequestImpl = ViewRequestImpl<MessageRequest>()
  val messageRequest: ViewRequest<MessageRequest> = messageRequestImpl
  /**
   * These flags are BehaviorRelays, so a view that subscribes after init still receives the value
   * accepted in the constructor.
   */
  val showCardHeader: BehaviorRelay<Boolean> = BehaviorRelay.create()
  val showCardContainer: BehaviorRelay<Boolean> = BehaviorRelay.create()
  val showFooterContainer: BehaviorRelay<Boolean> = BehaviorRelay.create()
  /**
   * Read once at construction; init evaluates showVasWebView again into a local of the same name
   * that shadows this property inside init.
   */
  val hasVasWebView: Boolean = cardRepository.showVasWebView()
  val showCustomHeader: BehaviorRelay<Boolean> = BehaviorRelay.create()
  val maximizeCustomHeader: BehaviorRelay<Boolean> = BehaviorRelay.create()
  val showCustomFooter: BehaviorRelay<Boolean> = BehaviorRelay.create()
  val cardHeaderViewModel: BehaviorRelay<CardHeaderViewModel> = BehaviorRelay.create()
  /**
   * Holds the last card id from a card-changed event or from an account chosen in the mCommerce
   * flow; it has no value until the first of these.
   */
  val currentCardId: BehaviorRelay<String> = BehaviorRelay.create()
  /**
   * Starts as false, and this class only ever sets it to true, when the VAS web view reports an
   * error.
   */
  val isVasWebViewError: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)
  /**
   * Timer that clears the pending URL scheme after URL_SCHEME_TIMEOUT_M minutes. Each
   * initMCommerce call replaces it, and it is disposed when the mCommerce flow ends or the view
   * model is cleared.
   */
  private var subscription: Disposable? = null
  /**
   * Records whether the account chooser produced a selection, so that closing the chooser sheet
   * without one can be reported as a cancelled mCommerce request. Reset at the start of each
   * initMCommerce.
   */
  private var accountSelected: Boolean = false

  init {

    // Each emitted header value is wrapped in a CardHeaderViewModel and pushed into the
    // cardHeaderViewModel relay, which then replays the latest header to late subscribers.
    disposables.add(
      cardRepository.currentCardHeader
        .map {
          CardHeaderViewModel(it.value)
        }
        .subscribe(cardHeaderViewModel)
    )

    // The card header and the card container depend on the app type alone: USER_SCAN shows only
    // the header, MERCHANT_SCAN only the container, and any other type shows neither.
    val appType = cardRepository.appType
    showCardHeader.accept(appType == BCUiSdkConfig.AppType.USER_SCAN)
    showCardContainer.accept(cardRepository.appType == BCUiSdkConfig.AppType.MERCHANT_SCAN)

    val hasVasWebView = cardRepository.showVasWebView()
    val customFooter = providerRepository.customLayoutProvider?.customFooter
    val customHeader = providerRepository.customLayoutProvider?.customHeader
    // Worked cases: with a VAS web view and no custom layout, the footer container shows and
    // neither custom part does. With only a custom header, the header shows maximized. With a
    // custom footer plus a VAS web view, the container shows but the custom footer stays hidden,
    // because showCustomFooter requires no VAS web view.
    showFooterContainer.accept(hasVasWebView || customFooter != null)
    showCustomHeader.accept(customHeader != null)
    maximizeCustomHeader.accept(customHeader != null && customFooter == null && !cardRepository.showVasWebView())
    showCustomFooter.accept(customFooter != null && !hasVasWebView)

    // Handlers are registered before the ready event and the pending URL-scheme replay below, so
    // they are in place when those run.
    subscribeCardEvents()
    subscribeScanEvents()
    subscribeSettingsEvents()
    subscribeBottomSheetEvents()
    subscribeWebViewEvents()
    subscribeVasWebViewEvents()
    subscribeBluebuyEvents()

    // Forward navigation events for the payment-view
    disposables.add(
      notificationRepository.navigationEvent
        .filter { it is NavigationEventForPaymentView }
        .subscribeIO {
          (it as? NavigationEventForPaymentView)?.let { event ->
            navigationRequestImpl.raise(event.navigationRequest)
          }
        }
    )

    // A second subscription to cardViewEvent, filtered to the token-burned event. It closes every
    // dialog and bottom sheet and reloads the cards via dismissAll, in addition to whatever
    // onCardViewEvent does with the same event.
    disposables.add(
      notificationRepository.cardViewEvent
        .filter { it is BCUICardViewEventOnTokenBurned }
        .subscribeIO {
          dismissAll()
        }
    )

    // Announce that the payment view is ready
    notificationRepository.post(BCUiPaymentViewEventPaymentOnboardingReady)

    // Runs last, after every subscription exists, so a promo code or lookup data that arrived with
    // the launching URL is processed as if it had been scanned.
    handlePendingUrlScheme()
  }

  /**
   * Each subscribe method attaches one handler to one NotificationRepository stream and keeps the
   * disposable in disposables, so onCleared stops all of them.
   */
  private fun subscribeBluebuyEvents() {
    disposables.add(
      notificationRepository.bluebuyViewEvent.subscribeIO(this::onBluebuyEvent)
    )
  }

  private fun subscribeBottomSheetEvents() {
    disposables.add(
      notificationRepository.bottomSheetViewEvent.subscribeIO(this::onBottomSheetEvent)
    )
  }

  private fun subscribeCardEvents() {
    disposables.add(
      notificationRepository.cardViewEvent.subscribeIO(this::onCardViewEvent)
    )
  }

  private fun subscribeScanEvents() {
    disposables.add(
      notificationRepository.scanViewEvent.subscribeIO(this::onScanEvent)
    )
  }

  private fun subscribeSettingsEvents() {
    disposables.add(
      notificationRepository.settingsViewEvent.subscribeIO(this::onSettingsEvent)
    )
  }

  /**
   * A success, error or payment-request Bluebuy event closes all bottom sheets first, then asks
   * for navigation back to the root with popInclusive set. Other Bluebuy events are ignored.
   */
  private fun onBluebuyEvent(event: BCUiBluebuyViewEvent) {
    if (event is BCUiBluebuyViewEventOnSuccess ||
      event is BCUiBluebuyViewEventOnError ||
      event is BCUiBluebuyViewEventOnRequestPayment
    ) {
      navigationRequestImpl.raise(DismissBottomSheets)
      navigationRequestImpl.raise(RootNavigationRequest(popInclusive = true))
    }
  }

  /**
   * Closing the account chooser (CHOOSER_TAG) without a selection posts an mCommerce-cancelled
   * event. Closing any other sheet reloads the cards only when updateLockState returns false.
   */
  private fun onBottomSheetEvent(event: BottomSheetViewEvent) {
    when (event) {
      is BottomSheetViewEventOnClose -> {
        when (event.tag) {
          CHOOSER_TAG ->
            if (!accountSelected) {
              notificationRepository.post(BCUICardViewEventOnMCommerceCancelled)
            }
          else -> {
            if (!pinRepository.updateLockState()) {
              cardRepository.reloadCards()
            }
          }
        }
      }
    }
  }

  /**
   * Both close and scan pop back one screen. A scan first hands the code to processQrCode, which
   * does its work in a coroutine for ordinary codes, so the back navigation is raised before that
   * work finishes.
   */
  private fun onScanEvent(event: BCUiScanViewEvent) {
    when (event) {
      BCUiScanViewEventOnClose -> {
        dismissAll()
        navigationRequestImpl.raise(BackNavigationRequest())
      }
      is BCUiScanViewEventOnScan -> {
        processQrCode(event.code)
        navigationRequestImpl.raise(BackNavigationRequest())
      }
      // No ssid is passed, so the Bluetooth flow starts without a preset network name.
      BCUiScanViewEventOnBluetoothButton -> {
        requestBluetoothAccess()
      }
      is BCUiScanViewEventOnError -> {
        showErrorDialog(errorType = event.errorType)
      }
    }
  }

  private fun onSettingsEvent(event: BCUiSettingsViewEvent) {
    when (event) {
      is BCUiSettingsViewEventOnLoad -> {
        showWebViewSheet(event.title, event.url)
      }
      is BCUiSettingsViewEventOnOnboardingClicked -> {
        // Onboarding waits until the open sheets are closed: a one-shot listener catches the next
        // BottomSheetViewEventOnClose and only then posts the onboarding events. The listener is
        // registered before DismissBottomSheets is raised, so that close is not missed.
        disposables.add(
          notificationRepository.bottomSheetViewEvent.filter {
            it is BottomSheetViewEventOnClose
          }.take(1L)
            .subscribeIO {
              onOnboardingRequested(it)
            }
        )
        navigationRequestImpl.raise(DismissBottomSheets)
      }
    }
  }

  /**
   * Posts the onboarding request followed by the tracking event; the close event passed in is not
   * read.
   */
  private fun onOnboardingRequested(event: BottomSheetViewEvent) {
    notificationRepository.post(BCUiCardViewEventOnOnboarding())
    notificationRepository.post(BCUiTrackingEventOnOnboardingStarted)
  }

  private fun onCardViewEvent(event: BCUiCardViewEvent) {
    when (event) {
      is BCUiCardViewEventOnLoadInternal -> {
        showWebViewSheet(event.title, event.url)
      }
      is BCUiCardViewEventOnLoadExternal -> {
        openExternalBrowser(event.url)
      }
      is BCUiCardViewEventOnLoadDeepLink -> {
      }
      // A barcode reload is answered by asking the view to open the PIN view.
      BCUiCardViewEventOnReloadBarcode -> {
        notificationRepository.post(BCUiPaymentViewEventOnOpenPinView())
      }
      BCUiCardViewEventOnScanClicked -> {
        // A RequestCameraPermissionAction is built with this view model and invoked at once; the
        // scanner is not opened directly here.
        RequestCameraPermissionAction(this)()
      }
      BCUiCardViewEventOnSettingsClicked -> {
        // Loading the card menu suspends, so it runs in viewModelScope with the progress indicator
        // tied to it. When isNullOrEmpty reports the settings model as empty, a network-error
        // dialog titled like the settings sheet is shown instead of the sheet.
        viewModelScope.launch {
          val cardMenu = runWithProgress(progressService?.progressVisible) {
            cardRepository.getCardMenu()
          }
          val viewModel = cardRepository.createSettings(cardMenu)
          if (!viewModel.isNullOrEmpty()) {
            navigationRequestImpl.raise(
              BottomSheetNavigationRequest(BottomSheetModel(title = context.getString(R.string.bcui_settings_title)).apply {
                content = BCUiSettingsFragment.createInstance(viewModel)
              })
            )
          } else {
            showErrorDialog(titleOverwrite = context.getString(R.string.bcui_settings_title), errorType = BCUiNetworkError, showAsWebViewOverlay = false)
          }
        }
      }
      is BCUiCardViewEventOnWarningClicked -> {
      }
      is BCUiCardViewEventOnDeleteAccount -> {
        // Deleting an account uses customizable strings, while cancelling onboarding uses plain
        // resources. Both lead to the same confirm dialog, which removes the card.
        showDeleteAccountDialog(
          event.cardId,
          context.getCustomString(R.string.bcui_account_delete_title),
          context.getCustomString(R.string.bcui_account_delete_message),
          context.getCustomString(R.string.bcui_account_delete_button_confirm)
        )
      }
      is BCUiCardViewEventOnCancelOnboarding -> {
        showDeleteAccountDialog(
          event.cardId,
          context.getString(R.string.bcui_onboarding_cancel_title),
          context.getString(R.string.bcui_onboarding_cancel_message),
          context.getString(R.string.bcui_onboarding_cancel_button_confirm)
        )
      }
      is BCUiCardViewEventOnCardChanged -> {
        currentCardId.accept(event.cardId)
      }
      is BCUICardViewEventOnOverlayMiniAppResult -> {
        // A mini app result opens as an overlay VAS web view covering 95 percent of the height.
        showOverlayWebView(url = event.resultUrl, heightInPercent = 95)
      }
    }
  }

  /**
   * Error dialogs go through navigation as a bottom sheet dialog, not through messageRequest.
   * Their action calls dismissAll, which also reloads the cards.
   */
  private fun showErrorDialog(titleOverwrite: String? = null, errorType: BCUiError, showAsWebViewOverlay: Boolean = false) {
    navigationRequestImpl.raise(
      BottomSheetDialogNavigationRequest(
        titleOverwrite,
        errorType.toDialogModel(context, action = { dismissAll() }),
        showAsWebViewOverlay
      )
    )
  }

  /**
   * Result dialogs have a single Continue button, styled ERROR or PRIMARY according to isError,
   * and are raised on messageRequest; pressing the button calls dismissAll.
   */
  private fun showResultDialog(title: String, message: String, isError: Boolean) {
    val icon = if (isError) R.drawable.bcui_ic_error else R.drawable.bcui_ic_success
    val actions = listOf(
      BCUiDialogModel.ActionModel(
        context.getString(R.string.bcui_button_continue),
        if (isError) {
          BCUiDialogModel.ActionModel.Type.ERROR
        } else {
          BCUiDialogModel.ActionModel.Type.PRIMARY
        }
      ).apply {
        action = {
          dismissAll()
        }
      }
    )
    val bcModel = BCUiDialogModel(
      iconRes = icon,
      title = title,
      message = message,
      actions = actions
    )
    messageRequestImpl.raise(DialogRequest(bcModel))
  }

  private fun showWebViewSheet(title: String? = null, url: String, showCardDetails: Boolean = false, hidePullIndicator: Boolean = false, miniAppOverlay: Boolean = false) {
    navigationRequestImpl.raise(
      BottomSheetWebViewNavigationRequest(title, url, showCardDetails, hidePullIndicator, miniAppOverlay)
    )
  }

  /**
   * Unlike showWebViewSheet, this builds the VAS web view fragment here and loads the url into it
   * before it is shown, then wraps it in a plain bottom sheet with the given height percentage. A
   * null title becomes an empty string.
   */
  private fun showOverlayWebView(options: String? = null, url: String, title: String? = null, heightInPercent: Int) {
    val bottomSheetModel = BottomSheetModel(title = title.orEmpty(), heightInPercent = heightInPercent)
    val fragment = BCUiVasWebViewFragment.createInstance(options, openedFromMainVas = true)
    fragment.load(url)
    bottomSheetModel.content = fragment
    navigationRequestImpl.raise(BottomSheetNavigationRequest(bottomSheetModel))
  }

  /**
   * The cancel button comes first, then the destructive confirm button; confirming starts
   * removeCard for the given card id.
   */
  private fun showDeleteAccountDialog(cardId: String, title: String, message: String, buttonText: String) {
    val deleteAction = BCUiDialogModel.ActionModel(
      buttonText,
      BCUiDialogModel.ActionModel.Type.ERROR
    ).apply {
      action = {
        removeCard(cardId)
      }
    }
    val bcModel = BCUiDialogModel(
      R.drawable.bcui_ic_error,
      R.color.privatra_blue,
      title = title,
      message = message,
      actions = listOf(context.getCancelButton(), deleteAction)
    )

    messageRequestImpl.raise(DialogRequest(bcModel))
  }

  /**
   * Removal runs in viewModelScope, so clearing the view model cancels a removal that is still
   * pending.
   */
  private fun removeCard(cardId: String) {
    viewModelScope.launch {
      try {
        // Progress is hidden in finally even if removeCard throws. An exception shows an error
        // dialog and skips dismissAll, so the dialogs stay open.
        progressService?.progressVisible?.accept(true)
        cardRepository.removeCard(cardId)
      } catch (exception: Exception) {
        showErrorDialog(errorType = BCUiGenericError(exception.message.orEmpty()))
        return@launch
      } finally {
        progressService?.progressVisible?.accept(false)
      }
      // Reached only after a successful removal, because the catch returns from the launch block.
      dismissAll()
    }
  }

  private fun subscribeVasWebViewEvents() {
    disposables.add(
      notificationRepository.vasWebViewEvent.subscribeIO(this::onVasWebViewEvent)
    )
  }

  private fun subscribeWebViewEvents() {
    disposables.add(
      notificationRepository.webViewEvent.subscribeIO(this::onWebViewEvent)
    )
  }

  /**
   * Web view errors are shown as a dialog overlaid on the web view. Events other than error and
   * close are ignored.
   */
  private fun onWebViewEvent(event: BCUiWebViewEvent) {
    when (event) {
      is BCUiWebViewEventOnError -> {
        showErrorDialog(errorType = event.errorType, showAsWebViewOverlay = true)
      }
      BCUiWebViewEventOnClose -> {
        dismissAll()
      }
      else -> {}
    }
  }

  /**
   * Entry point for an mCommerce request; nothing happens when no request data is stored.
   * Otherwise it restarts the timeout timer and branches on the number of payable accounts: none
   * shows a dialog, exactly one is selected directly, and more open the chooser. A missing card
   * provider throws.
   */
  fun initMCommerce(activity: Activity) {
    accountSelected = false
    val mCommerceData = settingsRepository.mCommerceData ?: return
    subscription?.dispose()
    // Restarting the timer on every call means only the latest call's 15-minute window counts.
    // When it fires, the stored URL scheme is cleared.
    subscription = Observable.timer(URL_SCHEME_TIMEOUT_M, TimeUnit.MINUTES)
      .subscribe(this::clearUrlSchemeOnTimeout)
    val possibleActivePayableAccount = providerRepository.cardProvider?.payableAccounts ?: throw Exception("Card provider not set!")
    val count = possibleActivePayableAccount.size

    // With zero payable accounts, the dialog depends on whether the token manager has any cards at
    // all. Existing but unpayable cards give a close-only dialog that finishes with
    // ERROR_NO_ACTIVE_CARD. No cards at all offer cancel, with the same error, or onboarding.
    if (count == 0) {
      val accounts = BCTokenManager.Instance.get().getCards(null)
      val bcModel = if (!accounts.isEmpty()) {
        BCUiDialogModel(
          R.drawable.bcui_ic_error,
          R.color.privatra_blue,
          title = context.getCustomString(R.string.bcui_error_urlScheme_noPayableCards_title),
          message = context.getCustomString(R.string.bcui_error_urlScheme_noPayableCards_message),
          actions = listOf(
            BCUiDialogModel.ActionModel(
              context.getString(R.string.bcui_button_close),
              BCUiDialogModel.ActionModel.Type.PRIMARY
            ).apply {
              action = {
                mCommerceData.finishWithError(activity, MCommerceData.ERROR_NO_ACTIVE_CARD)
              }
            }
          )
        )
      } else {
        BCUiDialogModel(
          R.drawable.bcui_ic_error,
          R.color.privatra_blue,
          title = context.getCustomString(R.string.bcui_urlScheme_noCards_title),
          message = context.getCustomString(R.string.bcui_urlScheme_noCards_message),
          actions = listOf(
            context.getCancelButton {
              mCommerceData.finishWithError(activity, MCommerceData.ERROR_NO_ACTIVE_CARD)
            },
            BCUiDialogModel.ActionModel(
              context.getString(R.string.bcui_urlScheme_button_startOnboarding_title),
              BCUiDialogModel.ActionModel.Type.PRIMARY
            ).apply {
              // The onboarding action subscribes to the next emission of payableAccountsFlow
              // before posting the onboarding event. If that emission is non-empty, the request
              // continues with its first account; an empty emission ends the wait without
              // selecting anything.
              action = {
                BCLog.d("MCOMMERCE", "Payableaccounts subscribe")
                cardRepository.payableAccountsFlow
                  .take(1L)
                  .subscribe { accounts ->
                    BCLog.d("MCOMMERCE", "Payableaccounts changed " + accounts.size)
                    if (accounts.isNotEmpty()) {
                      BCLog.d("MCOMMERCE", "Payableaccounts Start mcommerce")
                      selectPayableAccount(accounts.first())
                    }
                  }
                notificationRepository.post(BCUiVasWebViewEventOnOnboarding)
              }
            }
          )
        )
      }
      messageRequestImpl.raise(DialogRequest(bcModel))
    } else if (count == 1) {
      // Exactly one payable account needs no choice and is used directly.
      selectPayableAccount(possibleActivePayableAccount.first())
    } else {
      showAccountChooser(possibleActivePayableAccount)
    }
  }

  /**
   * Each of the three mCommerce outcomes is reported through the stored request data, then the URL
   * scheme is cleared and the timeout timer stopped. With no request data, only the clearing
   * happens.
   */
  fun cancelMCommerce(activity: Activity) {
    settingsRepository.mCommerceData?.finishWithCancel(activity)
    clearMCommerceState()
  }

  fun onMCommerceSuccess(activity: Activity, token: String, barcode: String) {
    settingsRepository.mCommerceData?.finishWithSuccess(activity, token, barcode)
    clearMCommerceState()
  }

  fun onMCommerceError(activity: Activity, error: BCUiError) {
    // The UI error is wrapped in a BCTokenException carrying its message before it is reported.
    settingsRepository.mCommerceData?.finishWithError(activity, BCTokenException(error.message))
    clearMCommerceState()
  }

  /**
   * Closes the current message, then all bottom sheets, then reloads the cards. Most dialog
   * buttons and close events in this class end here.
   */
  fun dismissAll() {
    messageRequestImpl.raise(DismissRequest)
    navigationRequestImpl.raise(DismissBottomSheets)
    cardRepository.reloadCards()
  }

  /**
   * Releases all Rx subscriptions and the timeout timer before the base cleanup.
   */
  override fun onCleared() {
    disposables.dispose()
    subscription?.dispose()
    super.onCleared()
  }

  fun isTestEnvironment() = settingsRepository.isTestEnvironment()

  /**
   * Each value that is present is sent to processQrCode and followed by clearUrlScheme, so a promo
   * code and lookup data can both be processed in one call.
   */
  private fun handlePendingUrlScheme() {
    settingsRepository.promoCode?.let {
      processQrCode(it)
      settingsRepository.clearUrlScheme()
    }
    settingsRepository.lookupData?.let {
      processQrCode(it)
      settingsRepository.clearUrlScheme()
    }
  }

  /**
   * Timer callback; the emitted tick value is ignored.
   */
  private fun clearUrlSchemeOnTimeout(it: Long?) {
    settingsRepository.clearUrlScheme()
  }

  private fun onVasWebViewEvent(event: BCUiVasWebViewEvent) {
    when (event) {
      BCUiVasWebViewEventOnClose -> {
        dismissAll()
      }
      is BCUiVasWebViewEventOnPayment -> {
        val code = event.paymentParams
        val overlayWebView = event.isOverlayWebView
        // Throws when no card provider is set. If the provider cannot pay, a dialog offering
        // onboarding is shown instead of starting the payment.
        val activeCard = providerRepository.cardProvider?.canPay ?: throw Exception("Card provider not set!")
        if (activeCard) {
          // The mini app data is stored in settings before processing. Its keepMiniAppOpen and the
          // stored miniAppId are passed on, and keepMiniAppOpen decides whether processQrCode
          // closes the bottom sheets afterwards.
          MiniAppData(code, overlayWebView).apply {
            settingsRepository.miniAppData = this
            processQrCode(this.code, this.keepMiniAppOpen, settingsRepository.miniAppId)
          }
        } else {
          val model = BCUiDialogModel(
            R.drawable.bcui_ic_error,
            R.color.privatra_blue,
            title = context.getCustomString(R.string.bcui_miniapp_onboardingError_title),
            message = context.getCustomString(R.string.bcui_miniapp_onboardingError_message),
            actions = listOf(
              context.getCancelButton(),
              BCUiDialogModel.ActionModel(
                context.getCustomString(R.string.bcui_miniapp_onboardingError_button),
                BCUiDialogModel.ActionModel.Type.PRIMARY
              ).apply {
                action = {
                  BCLog.d("MCOMMERCE", "onboardingstarted")
                  onboardingService.onOnboardingStarted()
                }
              }
            )
          )
          messageRequestImpl.raise(DialogRequest(model))
        }
      }
      is BCUiVasWebViewEventOnLoad -> {
        if (event.loadExternal) {
          openExternalBrowser(event.url)
        } else {
          showWebViewSheet(url = event.url)
        }
      }
      is BCUiVasWebViewEventOnOverlayWebView -> {
        showOverlayWebView(url = event.url, title = event.title, heightInPercent = event.heightInPercent, options = event.options)
      }
      BCUiVasWebViewEventOnScanner -> {
        RequestCameraPermissionAction(this).invoke()
      }
      is BCUiVasWebViewEventOnError -> {
        // The error is only recorded in the relay; no dialog is shown here.
        isVasWebViewError.accept(true)
      }
      is BCUiVasWebViewEventOnOnboarding -> {
      }
      else -> {}
    }
  }

  /**
   * Appends the retailer from settings as a fragment query: a base URL B and retailer R give
   * B#?retailer=R.
   */
  suspend fun getVasWebViewUrl() =
    "${cardRepository.getVasWebViewUrl()}#?retailer=${settingsRepository.retailer}"

  /**
   * Always dismisses bottom sheets first, then returns if no mCommerce request is stored. The
   * chosen card becomes current both through a posted card-changed event and through the local
   * relay.
   */
  private fun selectPayableAccount(account: BCUiPayableAccount) {
    navigationRequestImpl.raise(DismissBottomSheets)
    val requestData = settingsRepository.mCommerceData ?: return
    notificationRepository.post(BCUiCardViewEventOnCardChanged(account.cardId))
    currentCardId.accept(account.cardId)
    // Barcode requests become a PaymentModel passed to CardRepository. VAS and payment requests
    // take the same path as a scanned QR code and are dropped when no code is stored.
    when (requestData.requestType) {
      MCommerceData.RequestType.BARCODE_REQUEST -> {
        // The price string must parse as an integer: "1250" gives 1250, while null or text such as
        // "12.50" gives 0. The currency falls back to EUR and the merchant to an empty string.
        val price = try {
          requestData.price?.toInt() ?: 0
        } catch (exception: NumberFormatException) {
          0
        }
        val paymentModel = PaymentModel(
          amount = price,
          currency = Currency(requestData.currencyCode ?: "EUR"),
          merchant = requestData.merchant.orEmpty()
        )
        cardRepository.onMCommerceBarcodeRequest(account.cardId, paymentModel)
      }
      MCommerceData.RequestType.VAS_REQUEST, MCommerceData.RequestType.PAYMENT_REQUEST -> {
        val code = requestData.code ?: return
        processQrCode(code)
      }
    }
  }

  private fun clearMCommerceState() {
    settingsRepository.clearUrlScheme()
    subscription?.dispose()
  }

  private fun openExternalBrowser(url: String) {
    navigationRequestImpl.raise(ExternalBrowserRequest(url))
  }

  /**
   * Throws when no Bluetooth provider is set. In the first callback given to requestBluetooth, API
   * 31 and later request Bluetooth permission and earlier versions request the location service.
   * They pass the ssid to OpenAccountChooserAction and OpenAccountChooserCopyAction respectively,
   * and each throws when its provider is missing.
   */
  private fun requestBluetoothAccess(ssid: String? = null) {
    val bluetoothProvider = providerRepository.bluetoothProvider ?: throw Exception("Bluetooth provider not set!")
    bluetoothProvider.requestBluetooth(
      {
        if (Build.VERSION.SDK_INT >= 31) {
          providerRepository.bluetoothProvider?.requestBluetoothPermission(OpenAccountChooserAction(this, ssid)) { }
            ?: throw Exception("Bluetooth provider not set!")
        } else {
          providerRepository.locationProvider?.requestLocationService(OpenAccountChooserCopyAction(this, ssid)) { }
            ?: throw Exception("Location provider not set!")
        }
      },
      {
      }
    )
  }

  /**
   * The one-shot chooser listener is added before the sheet is shown, so the first chooser event
   * is caught. The sheet is tagged CHOOSER_TAG so that onBottomSheetEvent can recognise its close.
   */
  private fun showAccountChooser(possibleActivePayableAccount: List<BCUiPayableAccount>) {
    disposables.add(
      notificationRepository.genericChooserViewEvent.take(1L).subscribeIO { onAccountSelected(possibleActivePayableAccount, it) }
    )
    navigationRequestImpl.raise(
      BottomSheetNavigationRequest(
        BottomSheetModel(
          title = context.getString(R.string.bcui_general_accountchooserview_title),
          tag = CHOOSER_TAG
        ).apply {
          content = GenericChooserFragment.createInstance(
            title = context.getString(R.string.bcui_blueBuy_accountchooserview_headline),
            list = possibleActivePayableAccount.map { it.toGenericChooserModel() }
          )
        }
      )
    )
  }

  /**
   * The event index refers to the same list that built the chooser rows, so row i maps to account
   * i. Other chooser events are ignored and leave accountSelected false.
   */
  private fun onAccountSelected(possibleActivePayableAccount: List<BCUiPayableAccount>, event: GenericChooserViewEvent) {
    when (event) {
      is GenericChooserViewEventOnSelected -> {
        // Set before selecting, so a chooser close that follows the selection, such as the one
        // from the sheets being dismissed, is not reported as a cancel.
        accountSelected = true
        val selectedAccount = possibleActivePayableAccount[event.index]
        selectPayableAccount(selectedAccount)
      }
    }
  }

  /**
   * Codes containing /connect? are Bluetooth connect links and never reach the card repository. An
   * ssid of manual, in any letter case, becomes null, so ?ssid=Manual starts without a preset name
   * while ?ssid=Shop1 passes Shop1. Other codes need a current card id; without one nothing
   * happens.
   */
  private fun processQrCode(code: String, keepMiniAppOpen: Boolean = false, miniAppId: String? = null) {
    if (code.contains("/connect?")) {
      if (code.contains("/connect?")) {
        val uri = Uri.parse(code)
        val name = uri.getQueryParameter("ssid")
        val optionalName = if (name.equals("manual", true)) {
          null
        } else {
          name
        }
        requestBluetoothAccess(optionalName)
      }
      return
    }
    val cardId = cardRepository.currentCardId ?: return
    // The result is handled inside the coroutine. A missing network shows the mapped error dialog,
    // and any other exception is treated as an unknown barcode. The finally block hides progress
    // and, unless keepMiniAppOpen is set, closes the bottom sheets, including after an error.
    viewModelScope.launch {
      try {
        progressService?.progressVisible?.accept(true)
        val response = cardRepository.processQrCode(cardId, code, miniAppId)
        handleQrCodeResult(response)
      } catch (exception: Exception) {
        if (exception is BCTokenNoNetworkException) {
          messageRequestImpl.raise(
            DialogRequest(
              exception.map().toDialogModel(context, action = { dismissAll() })
            )
          )
        } else {
          onUnknownBarcodeScanned()
        }
      } finally {
        progressService?.progressVisible?.accept(false)
        if (!keepMiniAppOpen) {
          navigationRequestImpl.raise(DismissBottomSheets)
        }
      }
    }
  }

  /**
   * WEBVIEW opens the external browser. WEBVIEW_INTERNAL records the mini app id and opens an
   * in-app sheet with card details. SUCCESS and ERROR show result dialogs, and any other action
   * does nothing.
   */
  private fun handleQrCodeResult(response: BCTokenQRCodeResponse) {
    when (response.action) {
      BCTokenQRCodeResponse.QRCodeAction.WEBVIEW -> {
        openExternalBrowser(response.webViewUrl)
      }
      BCTokenQRCodeResponse.QRCodeAction.WEBVIEW_INTERNAL -> {
        settingsRepository.miniAppId = response.miniAppId
        // When an active card is required and the provider cannot pay, an onboarding dialog
        // replaces the sheet; with no card provider at all, nothing is shown.
        if (response.activeCardRequired) {
          val cardProvider = providerRepository.cardProvider
          if (cardProvider != null) {
            if (cardProvider.canPay) {
              showWebViewSheet(url = response.webViewUrl, showCardDetails = true)
            } else {
              val model = BCUiDialogModel(
                R.drawable.bcui_ic_error,
                R.color.privatra_blue,
                title = context.getCustomString(R.string.bcui_urlScheme_noCards_title),
                message = context.getCustomString(R.string.bcui_urlScheme_noCards_message),
                actions = listOf(
                  context.getCancelButton(),
                  BCUiDialogModel.ActionModel(
                    context.getString(R.string.bcui_urlScheme_button_startOnboarding_title),
                    BCUiDialogModel.ActionModel.Type.PRIMARY
                  ).apply {
                    action = {
                      BCLog.d("MCOMMERCE", "onboardingstarted")
                      notificationRepository.post(BCUiVasWebViewEventOnOnboarding)
                    }
                  }
                )
              )
              messageRequestImpl.raise(DialogRequest(model))
            }
          }
        } else {
          showWebViewSheet(url = response.webViewUrl, showCardDetails = true)
        }
      }
      BCTokenQRCodeResponse.QRCodeAction.SUCCESS -> {
        showResultDialog(response.title, response.message, false)
      }
      BCTokenQRCodeResponse.QRCodeAction.ERROR -> {
        // During an mCommerce request, the error goes back to the card view as an event instead of
        // a dialog.
        if (settingsRepository.mCommerceData != null) {
          notificationRepository.post(
            BCUICardViewEventOnMCommerceError(BCUiGenericError(response.message))
          )
        } else {
          showResultDialog(response.title, response.message, true)
        }
      }
      else -> {
      }
    }
  }

  /**
   * Shown for any processing failure other than a missing network; its close button calls
   * dismissAll.
   */
  private fun onUnknownBarcodeScanned() {
    val bcModel =
      BCUiDialogModel(
        R.drawable.bcui_ic_error,
        R.color.privatra_blue,
        title = context.getCustomString(
          R.string.bcui_error_qrCodeInvalid_title
        ),
        message = context.getCustomString(
          R.string.bcui_error_qrCodeInvalid_message
        ),
        actions = listOf(
          context.getCloseButton { dismissAll() }
        )
      )
    messageRequestImpl.raise(DialogRequest(bcModel))
  }

  companion object {
    /**
     * Tag given to the account chooser sheet and matched in onBottomSheetEvent.
     */
    private const val CHOOSER_TAG = "TAG_MCOMMERCE_CARD_CHOOSER"

    /**
     * Minutes before the initMCommerce timer clears a pending URL scheme.
     */
    private const val URL_SCHEME_TIMEOUT_M = 15L
  }
}
