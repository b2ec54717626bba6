/*
 * Drives BCUiPrivatraFragment's first-run flow in an SdkRule host activity. Each tap or PIN entry
 * is followed by an idleUntil gate on the fragment that activity.screen reports, so the steps run
 * in the flow's order. While the tutorial shows, a card is added to the payment service's wallet.
 * The last checks read the barcode the payment screen draws and match it against that card's
 * barcodes.
 */
package at.privatra.sdk.ui.firstrun

import android.widget.ImageView
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.SdkRule
import at.privatra.sdk.ui.features.legal.BCUiLegalFragment
import at.privatra.sdk.ui.features.payment.BCUiPaymentFragment
import at.privatra.sdk.ui.features.pin.BCUiPinFragment
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialFragment
import at.privatra.sdk.ui.features.welcome.BCUiWelcomeFragment
import at.privatra.sdk.ui.presentation.views.barcode.BarcodeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 3: BCUiPrivatraFragment's first run, from the welcome screen to the payment screen. */
@RunWith(RobolectricTestRunner::class)
class FirstRunTest {
    @get:Rule
    val sdk = SdkRule()

    @Test
    fun theFirstRunRegistersTheWalletAndEndsOnThePaymentScreenWithTheCardsBarcode() {
        val activity = sdk.firstRun()
        sdk.idleUntil("welcome") { activity.screen is BCUiWelcomeFragment }
        sdk.tap(activity, "Get started")
        sdk.idleUntil("legal terms") { activity.screen is BCUiLegalFragment }
        sdk.tap(activity, "Accept")
        sdk.idleUntil("PIN setup") { activity.screen is BCUiPinFragment }
        sdk.choosePin(activity, "1234")
        sdk.tap(activity, "Skip")
        sdk.idleUntil("tutorial") { activity.screen is BCUiTutorialFragment }
        // The wallet exists only after the PIN setup's Skip, and single() throws if the service
        // holds no wallet or more than one.
        val card = sdk.payments.addCard(sdk.payments.wallets().single(), "Main account")
        sdk.tap(activity, "Skip")
        // The drawable check requires the barcode image itself, not only the payment fragment,
        // before longCode is read from the view model.
        sdk.idleUntil("the card's barcode", clock = true) {
            activity.screen is BCUiPaymentFragment && activity.findViewById<ImageView>(R.id.barcode)?.drawable != null
        }
        val code = activity.findViewById<BarcodeView>(R.id.barcodeView).viewModel!!.longCode
        assertTrue(code in sdk.payments.barcodes(card))
        assertNull(BCTokenManager.Instance.get().legal) // the service's terms, accepted
    }
}
