/*
 * Burns every barcode of the second card while the first card is shown. It then checks that the
 * pager turns to the second card and shows the burned notice. After a reload with the PIN, the
 * page must show a new barcode of that card. The test first visits the second card so its barcode
 * is loaded, then goes back to the first before burning.
 */
package at.privatra.sdk.ui.payment

import android.view.View
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.SdkRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A barcode that the service reports used. */
@RunWith(RobolectricTestRunner::class)
class TokenBurnedTest {
    @get:Rule val sdk = SdkRule()

    @Test
    fun aBurnedBarcodeIsNoticedAndReplaced() {
        val (activity, cards) = sdk.unlockedWallet("Main account", "Savings")
        activity.findViewById<View>(R.id.forwardButton).performClick()
        // A view model on the barcode view marks the second card's barcode as loaded.
        sdk.idleUntil("the second card's barcode") { activity.pagerPosition() == 1 && activity.barcodeView()?.viewModel != null }
        activity.findViewById<View>(R.id.backButton).performClick()
        sdk.idleUntil("the first card") { activity.pagerPosition() == 0 }
        // the second card's barcodes, the one it shows among them: the pager turns to that card
        val burned = sdk.payments.barcodes(cards[1])
        // Every barcode the service lists for the card is burned, so the one on screen is among
        // them.
        burned.forEach { sdk.payments.burnToken(it, false) }
        sdk.idleUntil("the burned notice") { activity.overlayShows(activity.getString(R.string.bcui_paymentoverlay_tokenBurnedFooter), R.string.bcui_paymentoverlay_tokenBurnedReloadMsg) }
        assertEquals(activity.getString(R.string.bcui_paymentoverlay_tokenBurnedHeader), activity.overlayHeader())
        val reload = activity.overlay().findViewById<View>(R.id.reloadButton)
        sdk.idleUntil("the reload button") { reload.isShown }
        // The reload asks for the PIN and then shows the tutorial, both passed here before a new
        // barcode shows.
        reload.performClick()
        sdk.typePin(activity, "1234")
        sdk.skipTutorial(activity)
        sdk.idleUntil("a new barcode") { activity.barcodeView()?.isShown == true }
        assertEquals(1, activity.pagerPosition())
        val replacement = activity.barcodeView()!!.decoded().text
        // The replacement is none of the burned codes and is among the barcodes the service now
        // lists for the card.
        assertTrue(replacement !in burned && replacement in sdk.payments.barcodes(cards[1]))
    }
}
