package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.Pin4
import at.privatra.sdk.ui.business.models.PinLength
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.utils.rx.subscribeIO
import o9.a
import org.koin.core.component.inject
import q7.b
import q7.c
import java.util.LinkedList

class NumberPadViewModel(
    private var pinLength: PinLength = Pin4,
    hasBiometricOption: Boolean = false,
) : KoinComponent {

    private val disposables = a()

    private val notificationRepository: NotificationRepository by inject()

    /**
     * Digits are stored as UTF-8 bytes, so "7" is stored as 55, not 7.
     */
    private val pinDigits = LinkedList<Byte>()

    val pin = b.R("".toByteArray())
    val pinValid = b.R(false)
    /**
     * The dot count starts at the Pin4 length whatever length was passed in, and changes only
     * through reset.
     */
    val numberOfDots = b.R<Int>(Pin4.length)
    val reset = c.Q<Int>()
    val shake = c.Q<Unit>()

    val button0 = CircleButtonModel("0", action = { add("0"); }, bgColor = R.color.privatra_blue)
    val button1 = CircleButtonModel("1", action = { add("1"); }, bgColor = R.color.privatra_blue)
    val button2 = CircleButtonModel("2", action = { add("2"); }, bgColor = R.color.privatra_blue)
    val button3 = CircleButtonModel("3", action = { add("3"); }, bgColor = R.color.privatra_blue)
    val button4 = CircleButtonModel("4", action = { add("4"); }, bgColor = R.color.privatra_blue)
    val button5 = CircleButtonModel("5", action = { add("5"); }, bgColor = R.color.privatra_blue)
    val button6 = CircleButtonModel("6", action = { add("6"); }, bgColor = R.color.privatra_blue)
    val button7 = CircleButtonModel("7", action = { add("7"); }, bgColor = R.color.privatra_blue)
    val button8 = CircleButtonModel("8", action = { add("8"); }, bgColor = R.color.privatra_blue)
    val button9 = CircleButtonModel("9", action = { add("9"); }, bgColor = R.color.privatra_blue)
    val buttonClear = CircleButtonModel(
        iconRes = R.drawable.bcui_ic_delete,
        action = { clear(); },
        bgColor = R.color.privatra_blue,
    )
    val buttonBiometrics = CircleButtonModel(
        iconRes = R.drawable.bcui_ic_biometrics,
        action = { biometrics(); },
        bgColor = R.color.privatra_blue,
    )

    init {
        // The biometrics button is hidden when there is no biometric option.
        buttonBiometrics.isHidden.accept(!hasBiometricOption)
        // Hide the clear button while no digit is entered
        disposables.c(
            pin.w {
                it.isEmpty()
            }.subscribeIO {
                buttonClear.isHidden.accept(it)
            },
        )

        disposables.c(
            reset.subscribeIO {
                // The new length is set before the digits are cleared, so the next add uses it;
                // updatePinState then emits an empty pin and a false pinValid.
                pinLength = PinLength.initialize(it)
                numberOfDots.accept(it)
                pinDigits.clear()
                updatePinState()
            },
        )
    }

    private fun add(s: String) {
        // Digits past the PIN length are ignored.
        if (pinDigits.size < pinLength.length) {
            pinDigits.addLast(s.toByteArray().first())
            updatePinState()
        }
    }

    private fun biometrics() {
        notificationRepository.post(BCUiPinViewEventOnBiometrics)
    }

    private fun clear() {
        // Clear on an empty PIN does nothing and emits nothing.
        if (pinDigits.size > 0) {
            pinDigits.removeLast()
            updatePinState()
        }
    }

    private fun updatePinState() {
        pin.accept(pinDigits.toByteArray())
        // The PIN is valid only when exactly pinLength.length digits are entered.
        pinValid.accept(pinDigits.size == pinLength.length)
    }

    val numberOfFilledDots: Int
        get() = pinDigits.size

    fun dispose() {
        disposables.dispose()
    }
}
