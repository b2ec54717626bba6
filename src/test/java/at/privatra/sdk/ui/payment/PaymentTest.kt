/*
 * Tests payments that the rule's service pushes: an order the user approves, one the user cancels,
 * and a charge that fails. Each is seen through the payment overlay of the card pager's current
 * page. The host app is built with sendNotificationOnPaymentSuccess on, so a success also
 * schedules an alarm, and firing that alarm posts a local notification. Sound and vibration are
 * read from Robolectric's tone generator and vibrator shadows. The helpers at the end read the
 * current page's overlay texts and drive its slide-to-confirm button with touch events.
 */
package at.privatra.sdk.ui.payment

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.media.ToneGenerator
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import android.os.Vibrator
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.SdkRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator
import swipebutton.SwipeButton

/** A payment that the service pushes over the channel, as the payment screen shows it. */
@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    /**
     * The rule's default host app settings from SdkRule.hostApp are copied with only the
     * success-notification flag changed.
     */
    @get:Rule val sdk = SdkRule { SdkRule.hostApp(it).copy(sendNotificationOnPaymentSuccess = true) }

    @Test
    fun anApprovedPaymentIsConfirmedAndItsSuccessShown() {
        // With two cards, paying with cards[1] makes the pager turn away from its first page.
        val (activity, cards) = sdk.unlockedWallet("Main account", "Savings")
        // the request turns the pager to its card
        val order = sdk.payments.requestPayment(cards[1], 1250, "EUR", "Corner Shop")
        sdk.idleUntil("the confirm overlay") { activity.overlay().findViewById<View>(R.id.confirmButton).isShown }
        assertEquals("Corner Shop", activity.overlayMessage())
        // 1250 is in minor units, so with EUR the overlay formats it as €12.50.
        assertEquals("€12.50", activity.overlay().findViewById<TextView>(R.id.amount).text.toString())
        activity.overlay().findViewById<SwipeButton>(R.id.confirmButton).swipe()
        // the service charges the approved order
        sdk.idleUntil("the approval") { sdk.payments.orderState(order) == "APPROVED" }
        sdk.idleUntil("the success overlay") { activity.overlayShows(activity.getString(R.string.bcui_paymentoverlay_success), R.string.bcui_paymentoverlay_successReload) }
        val vibrator = shadowOf(activity.getSystemService(Vibrator::class.java))
        // The wait holds until both have happened, because the vibrator shadow's milliseconds
        // stays 0 until a vibration.
        sdk.idleUntil("the sound and the vibration") { ShadowToneGenerator.getPlayedTones().isNotEmpty() && vibrator.milliseconds > 0 }
        // The played tones are exactly one acknowledgement tone.
        assertEquals(listOf(ToneGenerator.TONE_PROP_ACK), ShadowToneGenerator.getPlayedTones().map { it.type() })
        // the local notification, when its alarm goes off
        shadowOf(activity.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        // single() asserts that exactly one notification was posted, and its text is built from
        // the merchant and the formatted amount.
        val notification = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(activity.getString(R.string.bcui_notification_paymentSuccess_message, "Corner Shop", "€12.50"),
            notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun aCancelledPaymentIsRefusedAtTheService() {
        val (activity, cards) = sdk.unlockedWallet("Main account")
        val order = sdk.payments.requestPayment(cards[0], 1250, "EUR", "Corner Shop")
        sdk.idleUntil("the confirm overlay") { activity.overlay().findViewById<View>(R.id.confirmButton).isShown }
        activity.findViewById<View>(R.id.cancelButton).performClick()
        sdk.idleUntil("the cancellation") { sdk.payments.orderState(order) == "CANCELLED" }
        sdk.idleUntil("the cancelled overlay") { activity.overlayShows(activity.getString(R.string.bcui_paymentoverlay_cancelled), R.string.bcui_paymentoverlay_cancelledReload) }
    }

    @Test
    fun aFailedChargeShowsTheErrorWithTheFailureSound() {
        val (activity, cards) = sdk.unlockedWallet("Main account")
        // The charge goes straight to the error overlay, with no confirm step or swipe in between.
        sdk.payments.charge(cards[0], 1250, "EUR", "Corner Shop", false)
        sdk.idleUntil("the error overlay") { activity.overlayShows(activity.getString(R.string.bcui_paymentoverlay_error), R.string.bcui_paymentoverlay_errorReload) }
        sdk.idleUntil("the sound") { ShadowToneGenerator.getPlayedTones().isNotEmpty() }
        // A failed charge plays the negative acknowledgement tone instead of the positive one.
        assertEquals(listOf(ToneGenerator.TONE_PROP_NACK), ShadowToneGenerator.getPlayedTones().map { it.type() })
        // No alarm is scheduled, so no success notification can follow a failure.
        assertEquals(0, shadowOf(activity.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
    }
}

/** The payment overlay of the card pager's current page. */
internal fun Activity.overlay(): View = currentCell()!!.findViewById(R.id.paymentOverlayView)

internal fun Activity.overlayMessage() = overlay().findViewById<TextView>(R.id.message).text.toString()

internal fun Activity.overlayHeader() = overlay().findViewById<TextView>(R.id.headerMessage).text.toString()

/** The overlay shows this text on its first page, or the page with this text that follows it after 2 s. */
internal fun Activity.overlayShows(text: String, @StringRes then: Int) = overlayMessage() in setOf(text, getString(then))

/** Drags a finger across the slide-to-confirm button. */
internal fun SwipeButton.swipe() {
    // Both events share one down time. The up event comes 100 ms later at the button's right edge,
    // both at half its height, so the button sees a drag across its full width.
    val now = SystemClock.uptimeMillis()
    dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0f, height / 2f, 0))
    dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, width.toFloat(), height / 2f, 0))
}
