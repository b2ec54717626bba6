/*
 * Drives a merchant token request from the rule's payment service through the confirm overlay on
 * the wallet's only card. Each test unlocks the wallet, requests a token for 500 EUR and waits
 * until the overlay's confirm button shows. It then answers the request by swipe or by cancel and
 * checks two things: the state the service recorded and the text of the overlay. The button must
 * be shown before it is answered. The service's state is awaited before the overlay's answer page.
 */
package at.privatra.sdk.ui.payment

import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.SdkRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import swipebutton.SwipeButton
import java.time.Duration

/** A merchant token that the service asks the card holder to confirm, and its later state. */
@RunWith(RobolectricTestRunner::class)
class MerchantTokenTest {
    /**
     * JUnit builds a new instance of the class for each test, and so a new rule.
     */
    @get:Rule val sdk = SdkRule()

    @Test
    fun aConfirmedTokenShowsTheServicesAnswerAndARevocationFollows() {
        // The destructuring yields the activity and the card ids, and cards[0] is the one card,
        // "Main account".
        val (activity, cards) = sdk.unlockedWallet("Main account")
        // The amount is in minor units, and the last argument is the prompt that the confirm
        // button shows, as the assertion below checks.
        val token = sdk.payments.requestMerchantToken(cards[0], 500, "EUR", "City Parking", "Allow City Parking?")
        val confirm = activity.overlay().findViewById<SwipeButton>(R.id.confirmButton)
        sdk.idleUntil("the confirm overlay") { confirm.isShown }
        assertEquals("Allow City Parking?", confirm.text)
        confirm.swipe()
        // The wait polls the service rather than the UI, so it proves that the swipe reached the
        // service.
        sdk.idleUntil("the confirmation") { sdk.payments.merchantTokenState(token) == "USER_CONFIRMED" }
        // overlayShows accepts either the answer text or the reload page that replaces it, so the
        // wait passes whichever page is up when it checks.
        sdk.idleUntil("the answer") { activity.overlayShows("City Parking: user confirmed", R.string.bcui_paymentoverlay_successReload) }
        sdk.payments.revokeMerchantToken(token)
        // Revoking the confirmed token turns the same overlay to its revoked text.
        sdk.idleUntil("the revocation") { activity.overlayShows("City Parking: revoked", R.string.bcui_merchantTokenRequest_revokedReload) }
    }

    @Test
    fun aDeclinedTokenIsReportedToTheService() {
        val (activity, cards) = sdk.unlockedWallet("Main account")
        val token = sdk.payments.requestMerchantToken(cards[0], 500, "EUR", "City Parking", "Allow City Parking?")
        sdk.idleUntil("the confirm overlay") { activity.overlay().findViewById<View>(R.id.confirmButton).isShown }
        activity.findViewById<View>(R.id.cancelButton).performClick()
        sdk.idleUntil("the decline") { sdk.payments.merchantTokenState(token) == "USER_DECLINED" }
        sdk.idleUntil("the answer") { activity.overlayShows("City Parking: user declined", R.string.bcui_paymentoverlay_errorReload) }
        // answered in time: no timeout follows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        // Even after 21 s of main-looper time the header still shows the request's prompt, unlike
        // the timeout header in the test below.
        assertEquals("Allow City Parking?", activity.overlayHeader())
    }

    @Test
    fun aConfirmationThatCannotBeSentTimesOut() {
        val (activity, cards) = sdk.unlockedWallet("Main account")
        sdk.payments.requestMerchantToken(cards[0], 500, "EUR", "City Parking", "Allow City Parking?")
        val confirm = activity.overlay().findViewById<SwipeButton>(R.id.confirmButton)
        sdk.idleUntil("the confirm overlay") { confirm.isShown }
        // With no active network, the swipe below cannot reach the service.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        confirm.swipe()
        // The overlay still moves to its confirmed page, although nothing has been sent.
        sdk.idleUntil("the confirmed page") { activity.overlayMessage() == activity.getString(R.string.bcui_paymentoverlay_confirmed) }
        // After 21 s of main-looper time the overlay shows the timeout footer and header.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        sdk.idleUntil("the timeout") { activity.overlayShows(activity.getString(R.string.bcui_merchantTokenRequest_timeout_footer), R.string.bcui_paymentoverlay_errorReload) }
        assertEquals(activity.getString(R.string.bcui_merchantTokenRequest_timeout_header), activity.overlayHeader())
    }
}
