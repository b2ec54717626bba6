/*
 * Builds the ordered list of settings menu items and attaches a click handler to each one.
 * getCustomSettings reads the PIN lock state and the card list with blockingFirst, so it blocks
 * the calling thread until those streams emit; other flags come from the settings and user
 * repositories. Most handlers flip a stored user preference or post an event to the notification
 * repository. The biometrics toggle instead waits for a PIN result and keeps its subscriptions in
 * the shared CompositeDisposable. dispose and isDisposed act on that composite, and
 * getCustomSettings replaces it with a fresh one after disposal.
 */
package at.privatra.sdk.ui.features.provider

import android.content.Context

import at.privatra.sdk.token.BCCardMenuItemType
import at.privatra.sdk.token.BCCardMenuSectionItem
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.business.user.UserRepository
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewEventOnOpenPinView
import at.privatra.sdk.ui.features.payment.BCUiPaymentViewEventOnSdkResetClicked
import at.privatra.sdk.ui.features.pin.BCUiPinViewEvent
import at.privatra.sdk.ui.features.pin.BCUiPinViewEventOnPinVerified
import at.privatra.sdk.ui.features.settings.BCUiSettingsViewEventOnOnboardingClicked
import at.privatra.sdk.ui.presentation.extensions.getCustomString
import at.privatra.sdk.ui.presentation.extensions.getResourceUriString
import at.privatra.sdk.ui.presentation.viewservices.lifecycle.LifecycleObserver
import at.privatra.sdk.ui.utils.rx.subscribeIO

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

class BCUiSettingsProviderImpl(
    context: Context,
    notificationRepository: NotificationRepository,
    userRepository: UserRepository,
    pinRepository: PinRepository,
    lifecycleObserver: LifecycleObserver,
    cardRepository: CardRepository,
    settingsRepository: SettingsRepository
) : BCUiSettingsProvider, Disposable {

    private val context: Context = context
    /**
     * Rows supplied from outside, appended after the built-in and default-card rows but before the
     * reset row, which stays last; null and an empty list both add nothing.
     */
    internal var additionalSettingItems: List<BCCardMenuSectionItem>? = null
    private val cardRepository: CardRepository = cardRepository
    /**
     * Declared var so getCustomSettings can swap in a new composite, because a disposed
     * CompositeDisposable disposes anything added to it immediately.
     */
    private var disposables: CompositeDisposable = CompositeDisposable()
    private val lifecycleObserver: LifecycleObserver = lifecycleObserver
    private val notificationRepository: NotificationRepository = notificationRepository
    private val pinRepository: PinRepository = pinRepository
    private val settingsRepository: SettingsRepository = settingsRepository
    private val userRepository: UserRepository = userRepository

    /**
     * Row order is legal, then (while unlocked) biometrics, sound, vibration and change PIN, then
     * default card, additional items and reset. For example, when the app is locked, the legal
     * page is disabled and there are no additional items, the result holds only the reset row.
     * Each call builds a new list with new item objects.
     */
    override fun getCustomSettings(): List<BCCardMenuSectionItem> {
        if (this.isDisposed()) {
            // Without this step, the biometrics toggle's subscriptions made after dispose() would
            // be cancelled at once and the PIN result would never arrive.
            this.disposables = CompositeDisposable()
        }
        // When locked, all preference rows and the change-PIN row are left out.
        val locked: Boolean = this.pinRepository.isLocked().blockingFirst()
        val items = ArrayList<BCCardMenuSectionItem>()
        if (this.settingsRepository.config.enableLegalPage) {
            val privacyUrl = BCTokenManager.Instance.get().privacyUrl
            // With no privacyUrl, no legal row is added even when the legal page is enabled.
            if (privacyUrl != null) {
                val legalItem =
                    BCCardMenuSectionItem(
                        displayIcon = this.context.getResourceUriString(R.drawable.bcui_ic_legal),
                        destinationUrl = privacyUrl,
                        displayTitle = this.context.getCustomString(R.string.bcui_legal_title),
                        menuItemType = BCCardMenuItemType.URL
                    )
                items.add(legalItem)
            }
        }
        if (!locked) {
            // Biometrics is offered only when the device supports it and PIN verification is on,
            // because turning it on requires a PIN check.
            if (this.pinRepository.isBiometricsAvailable() && this.userRepository.pinVerificationEnabled
            ) {
                val biometricsIcon = this.context.getResourceUriString(R.drawable.bcui_ic_biometrics)
                val biometricsTitle = this.context.getString(R.string.bcui_settings_biometrics)
                // The initial toggle state is read once here; later changes reach the row by
                // setting toggleEnabled on the item found in items.
                val useBiometrics = this.userRepository.useBiometrics
                val biometricsItem =
                    BCCardMenuSectionItem(
                        displayIcon = biometricsIcon,
                        displayTitle = biometricsTitle,
                        menuItemType = BCCardMenuItemType.TOGGLE,
                        toggleEnabled = useBiometrics
                    )
                // Turning off takes effect immediately with no PIN. Turning on posts an
                // open-PIN-view event with useBiometrics = true, and the preference is set only if
                // the first pin event is a verification.
                fun toggle() {
                    val useBiometrics = this.userRepository.useBiometrics
                    if (useBiometrics) {
                        this.userRepository.useBiometrics = false
                        // The row is matched by its title string, so it is the item in the list
                        // returned by this call of getCustomSettings.
                        items.firstOrNull { item ->
                            item.displayTitle == this.context.getString(R.string.bcui_settings_biometrics)
                        }?.toggleEnabled = false
                        return
                    }
                    this.notificationRepository.post(BCUiPaymentViewEventOnOpenPinView(useBiometrics = true))
                    // Stop listening for the PIN result once the app leaves the foreground
                    this.disposables.add(
                        this.lifecycleObserver.isForeground().filter { isForeground -> !isForeground }
                            .subscribeIO {
                                // This disposes the whole shared composite, including the pending
                                // PIN-result subscription, until the next getCustomSettings call
                                // replaces it.
                                disposables.dispose()
                            }
                    )
                    // Only the first pin event is handled; anything other than a verified PIN
                    // leaves biometrics off.
                    this.disposables.add(
                        this.notificationRepository.pinViewEvent.take(1).subscribeIO { event: BCUiPinViewEvent ->
                            if (event is BCUiPinViewEventOnPinVerified) {
                                // This is the only place where biometrics is switched on.
                                this.userRepository.useBiometrics = true
                                items.firstOrNull { item ->
                                    item.displayTitle == this.context.getString(R.string.bcui_settings_biometrics)
                                }?.toggleEnabled = true
                            }
                        }
                    )
                }
                biometricsItem.customActionBlock = {
                    toggle()
                }
                items.add(biometricsItem)
            }
            val soundIcon = this.context.getResourceUriString(R.drawable.bcui_ic_sound)
            val soundTitle = this.context.getString(R.string.bcui_settings_sound)
            val canPlaySound = this.userRepository.canPlaySound
            items.add(
                BCCardMenuSectionItem(
                    displayIcon = soundIcon,
                    displayTitle = soundTitle,
                    menuItemType = BCCardMenuItemType.TOGGLE,
                    toggleEnabled = canPlaySound
                ).apply {
                    // The stored value is read afresh on each tap, so repeated taps alternate it
                    // whatever the row's toggleEnabled shows.
                    customActionBlock = {
                        userRepository.canPlaySound = !userRepository.canPlaySound
                    }
                }
            )
            val vibrationIcon = this.context.getResourceUriString(R.drawable.bcui_ic_vibration)
            val vibrationTitle = this.context.getString(R.string.bcui_settings_vibrate)
            val canVibrate = this.userRepository.canVibrate
            items.add(
                BCCardMenuSectionItem(
                    displayIcon = vibrationIcon,
                    displayTitle = vibrationTitle,
                    menuItemType = BCCardMenuItemType.TOGGLE,
                    toggleEnabled = canVibrate
                ).apply {
                    // This works the same way as the sound toggle, inverting the stored value on
                    // each tap.
                    customActionBlock = {
                        userRepository.canVibrate = !userRepository.canVibrate
                    }
                }
            )
            // The change-PIN row needs PIN verification to be enabled, and its handler posts the
            // PIN view event with changePin = true.
            if (this.userRepository.pinVerificationEnabled) {
                val changePinIcon = this.context.getResourceUriString(R.drawable.bcui_ic_change_pin)
                val changePinTitle = this.context.getString(R.string.bcui_settings_changePin)
                items.add(
                    BCCardMenuSectionItem(
                        displayIcon = changePinIcon,
                        displayTitle = changePinTitle,
                        menuItemType = BCCardMenuItemType.CUSTOM_ACTION
                    ).apply {
                        customActionBlock = {
                            notificationRepository.post(
                                BCUiPaymentViewEventOnOpenPinView(
                                    changePin = true
                                )
                            )
                        }
                    }
                )
            }
        }

        // Offer adding the default card while unlocked, if it is available and not added yet
        if (!this.pinRepository.isLocked().blockingFirst()) {
            // This blocks until the card ids emit. The row is added only if no id equals
            // "DEFAULT_CARD" and the repository reports the default card as available.
            val cardIds = this.cardRepository.cardIds.blockingFirst()
            if (!cardIds.contains("DEFAULT_CARD")) {
                if (this.cardRepository.isDefaultCardAvailable()) {
                    val creditCardIcon =
                        this.context.getResourceUriString(R.drawable.bcui_ic_credit_card)
                    val additionalCardTitle =
                        this.context.getCustomString(R.string.bcui_cardcell_default_additionalcard_button)
                    items.add(
                        BCCardMenuSectionItem(
                            displayIcon = creditCardIcon,
                            displayTitle = additionalCardTitle,
                            menuItemType = BCCardMenuItemType.CUSTOM_ACTION
                        ).apply {
                            customActionBlock = {
                                notificationRepository.post(BCUiSettingsViewEventOnOnboardingClicked)
                            }
                        }
                    )
                }
            }
        }
        if (additionalSettingItems != null) {
            items.addAll(this.additionalSettingItems!!)
        }
        val resetIcon = this.context.getResourceUriString(R.drawable.bcui_ic_reset)
        val resetTitle = this.context.getCustomString(R.string.bcui_settings_resetApp)
        items.add(
            BCCardMenuSectionItem(
                displayIcon = resetIcon,
                displayTitle = resetTitle,
                menuItemType = BCCardMenuItemType.CUSTOM_ACTION_WARNING
            ).apply {
                // The reset row is added in every state, locked or not, and its handler only posts
                // the reset event.
                customActionBlock = {
                    notificationRepository.post(BCUiPaymentViewEventOnSdkResetClicked)
                }
            }
        )
        return items
    }

    /**
     * This cancels the subscriptions held in the composite, including a pending wait for a PIN
     * result.
     */
    override fun dispose() {
        disposables.dispose()
    }

    /**
     * This stays true after dispose until getCustomSettings swaps in a new composite.
     */
    override fun isDisposed(): Boolean {
        return disposables.isDisposed()
    }
}
