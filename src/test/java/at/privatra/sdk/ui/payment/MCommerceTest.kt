/*
 * Hands a merchant deep link to the SDK with setUrlScheme while the wallet is locked, then follows
 * the PIN, tutorial and payment screen to the confirm overlay. A confirmed request must send the
 * chosen account's barcode and the link's mcomToken back in an ACTION_VIEW intent to the x-success
 * link, with its order query kept, and leave the manager locked. A cancelled request must open the
 * x-cancel link.
 */
package at.privatra.sdk.ui.payment

import android.content.Intent
import android.net.Uri
import android.view.View
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.HostActivity
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.SdkRule
import at.privatra.sdk.ui.business.BCUiSdk
import at.privatra.sdk.ui.firstrun.firstRun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import swipebutton.SwipeButton

/** A merchant app's deep link asking for a barcode: the account chosen, the request confirmed, the answer back to that app. */
@RunWith(RobolectricTestRunner::class)
class MCommerceTest {
    @get:Rule val sdk = SdkRule()

    /** The host app, opened by the link: it hands the link to the SDK and shows its flow; the PIN, then the payment screen. */
    private fun openedBy(vararg cards: String): Pair<HostActivity, List<String>> {
        val ids = sdk.registeredWallet(*cards)
        // Locked, so the flow for the link starts at the PIN.
        BCTokenManager.Instance.get().lock()
        BCUiSdk.setUrlScheme("hostapp://pay?mcomToken=M-77&merchant=Web%20Shop&price=1250&currency=EUR" +
            "&x-success=shopapp://paid%3Forder%3D7&x-cancel=shopapp://cancelled")
        val activity = sdk.firstRun()
        sdk.typePin(activity, "1234")
        sdk.skipTutorial(activity)
        return activity to ids
    }

    private fun returned(activity: HostActivity): Uri {
        var intent: Intent? = null
        // nextStartedActivity takes the intent off the shadow's queue, so it is kept in intent
        // before the gate returns.
        sdk.idleUntil("the calling app opened") { intent = shadowOf(activity).nextStartedActivity; intent != null }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        return intent!!.data!!
    }

    @Test
    fun theChosenAccountsBarcodeGoesBackToTheCallingApp() {
        val (activity, cards) = openedBy("Main account", "Savings")
        // the chooser's row of the second account
        sdk.idleUntil("the account chooser") { (sdk.shown(activity, "Savings")?.parent as View?)?.performClick() == true }
        // Choosing the second account turns the pager to position 1 before the overlay's confirm
        // button shows.
        sdk.idleUntil("the confirm overlay") { activity.pagerPosition() == 1 && activity.overlay().findViewById<View>(R.id.confirmButton).isShown }
        assertEquals("Web Shop", activity.overlayMessage())
        activity.overlay().findViewById<SwipeButton>(R.id.confirmButton).swipe()
        val answer = returned(activity)
        assertEquals("shopapp://paid", "${answer.scheme}://${answer.host}")
        assertEquals("7", answer.getQueryParameter("order"))
        assertEquals("M-77", answer.getQueryParameter("token"))
        assertTrue(answer.getQueryParameter("barcode") in sdk.payments.barcodes(cards[1]))
        assertFalse(BCTokenManager.Instance.get().isUnlocked)
    }

    @Test
    fun aCancelledRequestSendsTheCallingAppItsCancelLink() {
        val (activity, _) = openedBy("Main account")
        sdk.idleUntil("the confirm overlay") { activity.overlay().findViewById<View>(R.id.confirmButton).isShown }
        activity.findViewById<View>(R.id.cancelButton).performClick()
        assertEquals(Uri.parse("shopapp://cancelled"), returned(activity))
    }
}
