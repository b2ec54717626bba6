/*
 * Shows a PIN pad for unlocking, sized and given a biometric option from PinViewConfig, and emits
 * the entered PIN through success once the pad reports it complete. The PIN is checked elsewhere.
 * The failed-unlock count from PinRepository drives the pad reset, shake, title color and warning
 * text, and the single button posts a forgot-PIN notification.
 */
package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.PinViewConfig
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.business.pin.PinRepository
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.utils.rx.subscribeIO
import at.privatra.sdk.ui.utils.rx.subscribeMain
import org.koin.core.component.inject

/**
 * PIN verification view.
 */
internal class PinVerifyViewModel(
    private val config: PinViewConfig,
    enableTransparentBackground: Boolean
) : PinViewModel(enableTransparentBackground), KoinComponent {
    private val pinRepository: PinRepository by inject()
    private val notificationRepository: NotificationRepository by inject()

    override var numberPadViewModel = NumberPadViewModel(
        pinLength = config.pinLength,
        hasBiometricOption = config.useBiometrics,
    )

    init {
        buttonVisibility.accept(false)
        buttonTextButtonVisibility.accept(true)
        buttonShowPinInfoVisibility.accept(false)
        disposables.add(buttonAction.subscribeIO { onForgotPin(it) })
        buttonText.accept(R.string.bcui_numberpad_forgotPin)

        // Only transitions to true pass, so each completed PIN triggers one emission.
        disposables.add(numberPadViewModel.pinValid.distinctUntilChanged().filter { it }
            .subscribeIO { onPinVerified(it) })

        // Runs on the main thread, and each new count clears the pad, so a rejected PIN does not
        // stay entered.
        disposables.add(pinRepository.numberOfFailedUnlocks
            .subscribeMain { onNumberFailedUnlocksChanged(it) })
    }

    private fun onForgotPin(@Suppress("UNUSED_PARAMETER") unit: Unit) {
        notificationRepository.post(BCUiPinViewEventOnPinForgot)
    }

    private fun onPinVerified(b: Boolean) {
        val pin = numberPadViewModel.pin.value
        // Without a PIN nothing is emitted.
        if (pin != null) {
            success.accept(pin)
        }
    }

    /**
     * Observe changes in number of failed unlock attempts.
     */
    private fun onNumberFailedUnlocksChanged(failedUnlocks: Int) {

        numberPadViewModel.reset.accept(config.pinLength.length)

        // Shake on wrong PIN
        if (failedUnlocks > 0) {
            numberPadViewModel.shake.accept(Unit)
        }

        titleColor.accept(
            if (failedUnlocks == 0) R.color.privatra_blue else R.color.privatra_light_red
        )

        title.accept(
            when {
                failedUnlocks == 0 -> R.string.bcui_pinview_verifyPin
                // With numberOfMaxUnlockAttempts at 5, a count of 4 selects the last-try text, 3
                // selects the second-last-try text, and 1 or 2 fall through to the generic
                // wrong-PIN text.
                failedUnlocks == config.numberOfMaxUnlockAttempts - 1 -> R.string.bcui_pinview_error_wrongPinLastTry
                failedUnlocks == config.numberOfMaxUnlockAttempts - 2 -> R.string.bcui_pinview_error_wrongPinSecondLastTry
                else -> R.string.bcui_pinview_error_wrongPin
            }
        )
    }

}
