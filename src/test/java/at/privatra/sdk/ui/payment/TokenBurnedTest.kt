package at.privatra.sdk.ui.payment

import android.view.View
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.SdkRule
import at.privatra.sdk.ui.business.models.BCUiEnvironment
import at.privatra.sdk.ui.business.settings.BCUiConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A barcode that the service reports used. */
@RunWith(RobolectricTestRunner::class)
class TokenBurnedTest {
    @get:Rule val sdk = SdkRule { BCUiConfig(BCUiEnvironment.STAGING, appScheme = "hostapp", stagingEndpoint = it) }

    @Test
    fun aBurnedBarcodeIsNoticedAndReplaced() {
        val (activity, cards) = sdk.unlockedWallet("Main account", "Savings")
        // the second card's barcode: the pager turns to the card that holds it
        val burned = sdk.payments.barcodes(cards[1]).last()
        sdk.payments.burnToken(burned, false)
        sdk.idleUntil("the burned notice") { activity.overlayShows(activity.getString(R.string.bcui_paymentoverlay_tokenBurnedFooter), R.string.bcui_paymentoverlay_tokenBurnedReloadMsg) }
        assertEquals(activity.getString(R.string.bcui_paymentoverlay_tokenBurnedHeader), activity.overlayHeader())
        val reload = activity.overlay().findViewById<View>(R.id.reloadButton)
        sdk.idleUntil("the reload button") { reload.isShown }
        reload.performClick()
        sdk.typePin(activity, "1234")
        sdk.idleUntil("the tutorial") { sdk.click(activity, "Skip") }
        sdk.idleUntil("a new barcode") { activity.barcodeView()?.isShown == true }
        val replacement = activity.barcodeView()!!.decoded().text
        assertNotEquals(burned, replacement)
        assertEquals(sdk.payments.barcodes(cards[1]).last(), replacement)
    }
}
