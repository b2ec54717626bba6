/*
 * Runs a two-step PIN setup in which the user types a PIN, types it again, and success emits it
 * only when both entries match byte for byte. The current mode and the chosen length live in two
 * behavior relays. Subscriptions made in init turn the mode into the title and button visibility,
 * and the length into the toggle button's label. When the number pad reports a complete PIN,
 * onPinValid stores the first entry and moves to CONFIRM. On a mismatch it drops to ERROR, shakes
 * the pad, and returns to SETUP after two seconds. Toggling the length resets the pad to the new
 * digit count.
 */
package at.privatra.sdk.ui.features.pin

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.PinLength.Pin4
import at.privatra.sdk.ui.business.models.PinLength.Pin6
import at.privatra.sdk.ui.business.models.PinLength
import at.privatra.sdk.ui.business.notification.NotificationRepository
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.utils.rx.subscribeIO
import org.koin.core.component.inject

import java.util.Timer
import java.util.TimerTask

import com.jakewharton.rxrelay3.BehaviorRelay

/**
 * PIN setup view. Must set a PIN and confirm it by entering it again.
 */
internal class PinSetupViewModel(
    private val showPinInfoEnabled: Boolean,
    enableTransparentBackground: Boolean
) : PinViewModel(enableTransparentBackground), KoinComponent {

    /**
     * SETUP takes the first entry, CONFIRM takes the repeat, and ERROR shows the mismatch title
     * while accepting a new first entry just as SETUP does.
     */
    enum class Mode {
        SETUP,
        CONFIRM,
        ERROR,
    }

    private val modeSubject = BehaviorRelay.createDefault(Mode.SETUP)
    private val pinLengthSubject = BehaviorRelay.createDefault<PinLength>(Pin4)

    private val notificationRepository: NotificationRepository by inject()

    override val numberPadViewModel = NumberPadViewModel(
        pinLength = Pin4,
    )
    /**
     * Holds the first entry between SETUP and CONFIRM and is cleared on a mismatch; it is compared
     * with contentEquals because array equality is otherwise by identity.
     */
    private var firstPin: ByteArray? = null

    init {

        buttonTextButtonVisibility.accept(false)

        disposables.add(modeSubject.distinctUntilChanged().subscribeIO { updateTitle(it) })
        disposables.add(pinLengthSubject.distinctUntilChanged().subscribeIO { updateButtonText(it) })
        disposables.add(buttonAction.subscribeIO { toggleLength(it) })
        disposables.add(buttonShowPinInfoAction.subscribeIO { onShowPinInfo(it) })

        /** Only allow values if current pin length is correct **/
        disposables.add(numberPadViewModel.pinValid.distinctUntilChanged().filter { it }
            .subscribeIO { onPinValid(it) })
    }

    /**
     * The label names the length the toggle switches to, so with Pin4 active it offers six digits.
     */
    private fun updateButtonText(length: PinLength) {
        buttonText.accept(
            if (length == Pin4) R.string.bcui_numberpad_digits6 else R.string.bcui_numberpad_digits4
        )
    }

    private fun updateTitle(mode: Mode) {
        title.accept(
            when (mode) {
                Mode.SETUP -> R.string.bcui_pinview_setupPin
                Mode.CONFIRM -> R.string.bcui_pinview_confirmPin
                Mode.ERROR -> R.string.bcui_pinview_error_pinDoesNotMatch
            }
        )

        // The toggle is hidden during CONFIRM so the repeat cannot be typed at a different length
        // than the first entry.
        buttonVisibility.accept(mode != Mode.CONFIRM)

        buttonShowPinInfoVisibility.accept(mode != Mode.CONFIRM && showPinInfoEnabled)
    }

    private fun toggleLength(@Suppress("UNUSED_PARAMETER") unit: Unit) {
        pinLengthSubject.accept(
            if (pinLengthSubject.value == Pin4) Pin6 else Pin4
        )

        // Clears any partial input and passes the new digit count, for example 6 after switching
        // from Pin4.
        numberPadViewModel.reset.accept(
            currentLength()
        )
    }

    private fun onPinValid(b: Boolean) {

        val pin = numberPadViewModel.pin.value

        // Non-null assertion holds because the relay was created with a default value.
        when (modeSubject.value!!) {
            Mode.CONFIRM -> {
                // A null pin never matches, so it is handled as a mismatch.
                val firstPinEqualsPin = pin != null && firstPin contentEquals pin
                if (firstPinEqualsPin) {
                    success.accept(pin)
                } else {
                    firstPin = null
                    modeSubject.accept(Mode.ERROR)
                    numberPadViewModel.reset.accept(
                        currentLength()
                    )
                    numberPadViewModel.shake.accept(Unit)
                    titleColor.accept(R.color.privatra_light_red)

                    // A one-shot Timer thread returns to SETUP after 2000 ms only if the mode is
                    // still ERROR, so it does not undo a new first entry that already moved to
                    // CONFIRM; it cancels itself to end the thread.
                    val timer = Timer()
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            if (modeSubject.value == Mode.ERROR) {
                                modeSubject.accept(Mode.SETUP)
                                titleColor.accept(R.color.privatra_blue)
                            }
                            timer.cancel()
                        }
                    }, 2000)
                }
            }

            Mode.SETUP, Mode.ERROR -> {

                // Any valid PIN in SETUP or ERROR becomes the new reference for the next
                // comparison.
                firstPin = pin
                modeSubject.accept(Mode.CONFIRM)
                numberPadViewModel.reset.accept(
                    currentLength()
                )
                titleColor.accept(R.color.privatra_blue)
            }
        }
    }

    private fun onShowPinInfo(@Suppress("UNUSED_PARAMETER") unit: Unit) {
        notificationRepository.post(BCUiPinViewEventOnShowPinInfo)
    }

    /**
     * Falls back to Pin4, the relay's default, if the relay holds no value.
     */
    private fun currentLength(): Int = (pinLengthSubject.value ?: Pin4).length

}
