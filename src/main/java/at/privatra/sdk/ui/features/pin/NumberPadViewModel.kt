/*
 * Holds the state of a PIN pad: the entered digits, the expected PIN length and the button models
 * the view binds to. Digit buttons append a digit and the clear button removes the last one, each
 * under a lock on pinDigits. Each change republishes the digits through pin and the completeness
 * flag through pinValid. A reset emission sets a new length, resizes the dots and empties the PIN.
 * The biometrics button only posts a notification event. Subscriptions made in init live until
 * dispose.
 */
package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.PinLength.Pin4
import at.privatra.sdk.ui.business.models.PinLength
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.utils.rx.subscribeIO
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.core.component.inject
import com.jakewharton.rxrelay3.BehaviorRelay
import com.jakewharton.rxrelay3.PublishRelay
import java.util.LinkedList

class NumberPadViewModel(
    private var pinLength: PinLength = Pin4,
    hasBiometricOption: Boolean = false,
) : KoinComponent {

    private val disposables = CompositeDisposable()

    private val notificationRepository: NotificationRepository by inject()

    /**
     * Each entry is the first byte of a digit string, for example "7" becomes the ASCII byte 55.
     */
    private val pinDigits = LinkedList<Byte>()

    /**
     * Starts as an empty byte array, so the clear button begins hidden.
     */
    val pin = BehaviorRelay.createDefault("".toByteArray())
    val pinValid = BehaviorRelay.createDefault(false)
    val numberOfDots = BehaviorRelay.createDefault<Int>(Pin4.length)
    /**
     * Each Int pushed here is a new PIN length; the reset subscription in init handles it.
     */
    val reset = PublishRelay.create<Int>()
    val shake = PublishRelay.create<Unit>()

    val button0 = CircleButtonModel("0", action = { add("0"); }, tint = R.color.privatra_blue)
    val button1 = CircleButtonModel("1", action = { add("1"); }, tint = R.color.privatra_blue)
    val button2 = CircleButtonModel("2", action = { add("2"); }, tint = R.color.privatra_blue)
    val button3 = CircleButtonModel("3", action = { add("3"); }, tint = R.color.privatra_blue)
    val button4 = CircleButtonModel("4", action = { add("4"); }, tint = R.color.privatra_blue)
    val button5 = CircleButtonModel("5", action = { add("5"); }, tint = R.color.privatra_blue)
    val button6 = CircleButtonModel("6", action = { add("6"); }, tint = R.color.privatra_blue)
    val button7 = CircleButtonModel("7", action = { add("7"); }, tint = R.color.privatra_blue)
    val button8 = CircleButtonModel("8", action = { add("8"); }, tint = R.color.privatra_blue)
    val button9 = CircleButtonModel("9", action = { add("9"); }, tint = R.color.privatra_blue)
    val buttonClear = CircleButtonModel(
        iconRes = R.drawable.bcui_ic_delete,
        action = { clear(); },
        tint = R.color.privatra_blue,
    )
    val buttonBiometrics = CircleButtonModel(
        iconRes = R.drawable.bcui_ic_biometrics,
        action = { biometrics(); },
        tint = R.color.privatra_blue,
    )

    init {
        // The biometrics button is shown only when hasBiometricOption is true.
        buttonBiometrics.isHidden.accept(!hasBiometricOption)
        // Hide the clear button while no digit is entered
        disposables.add(
            pin.map {
                it.isEmpty()
            }.subscribeIO {
                buttonClear.isHidden.accept(it)
            },
        )

        disposables.add(
            reset.subscribeIO {
                // The lock is needed because reset is handled on the IO path, while button clicks
                // run add and clear separately.
                synchronized(pinDigits) {
                    pinLength = PinLength.initialize(it)
                    // Dots are resized before the digits are cleared, so the view rebuilds the row
                    // before updatePinState refreshes the fill.
                    numberOfDots.accept(it)
                    pinDigits.clear()
                    updatePinState()
                }
            },
        )
    }

    private fun add(s: String) = synchronized(pinDigits) {
        // Presses beyond the current length are ignored; with Pin4, a fifth digit leaves the four
        // digits unchanged.
        if (pinDigits.size < pinLength.length) {
            pinDigits.addLast(s.toByteArray().first())
            updatePinState()
        }
    }

    private fun biometrics() {
        notificationRepository.post(BCUiPinViewEventOnBiometrics)
    }

    private fun clear() = synchronized(pinDigits) {
        // Clearing an empty PIN is a no-op and publishes nothing.
        if (pinDigits.size > 0) {
            pinDigits.removeLast()
            updatePinState()
        }
    }

    /**
     * Every caller holds the pinDigits lock, so pin and pinValid are published as a pair for the
     * same digit list.
     */
    private fun updatePinState() {
        pin.accept(pinDigits.toByteArray())
        // This is true only when the digit count equals the length, which add never exceeds.
        pinValid.accept(pinDigits.size == pinLength.length)
    }

    val numberOfFilledDots: Int
        get() = pinDigits.size

    fun dispose() {
        // Only this model's own subscriptions are disposed; the relays and the button models stay
        // usable.
        disposables.dispose()
    }
}
