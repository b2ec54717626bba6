package at.privatra.sdk.ui.webview

import android.content.Intent
import android.webkit.WebView
import androidx.viewpager2.widget.ViewPager2
import at.privatra.sdk.ui.HostActivity
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.SdkRule
import at.privatra.sdk.ui.features.vas.VasWebViewJSBridge
import at.privatra.sdk.ui.features.webview.WebViewJSBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The payment screen's web views: the main VAS page and its JavaScript bridge, the pages it opens in sheets, and the
 * links they hand to other apps. The pages don't render here: the test sees what they load and calls the bridge and the
 * web view client as the page and the browser engine would.
 */
@RunWith(RobolectricTestRunner::class)
class WebViewTest {
    @get:Rule val sdk = SdkRule()

    /** The payment screen's main VAS web view, once it loads its page. */
    private fun mainVas(activity: HostActivity): WebView {
        val vas = sdk.views(activity).filterIsInstance<WebView>().single { it.rootView == activity.window.decorView }
        sdk.idleUntil("the VAS page", clock = true) { shadowOf(vas).lastLoadedUrl != null }
        return vas
    }

    /** The engine reports the page it was asked for as loaded. */
    private fun finishLoading(page: WebView) {
        val client = shadowOf(page).webViewClient
        client.onPageStarted(page, shadowOf(page).lastLoadedUrl, null)
        client.onPageFinished(page, shadowOf(page).lastLoadedUrl)
    }

    private fun bridge(page: WebView) = shadowOf(page).getJavascriptInterface("privatra") as VasWebViewJSBridge

    /** The page follows a link: the web view asks its client first. */
    private fun follow(page: WebView, url: String) = shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, url)

    private fun started(activity: HostActivity): Intent {
        var intent: Intent? = null
        sdk.idleUntil("an app started") { intent = shadowOf(activity).nextStartedActivity; intent != null }
        return intent!!
    }

    private fun sheetLoads(activity: HostActivity): String {
        sdk.idleUntil("a page in a sheet", clock = true) { sdk.sheetPage(activity) != null }
        return shadowOf(sdk.sheetPage(activity)).lastLoadedUrl
    }

    @Test
    fun theMainVasPageGetsTheCardAndItsBridgeAnswersOpensTheBrowserSharesMailsAndCalls() {
        val (activity, cards) = sdk.unlockedWallet("Card 1", "Card 2")
        val vas = mainVas(activity)
        // the service's VAS page, for the host's retailer (none here)
        assertEquals("https://${sdk.server.hostAndPort()}/vas/${sdk.payments.wallets().single()}/sheet#?retailer=null", shadowOf(vas).lastLoadedUrl)
        finishLoading(vas)
        // the loaded page is told the current card, and the card the user turns to
        assertEquals("javascript:switch_privatra_card(\"${cards[0]}\");", shadowOf(vas).lastLoadedUrl)
        activity.findViewById<ViewPager2>(R.id.viewPager).currentItem = 1
        sdk.idleUntil("the card told") { shadowOf(vas).lastLoadedUrl == "javascript:switch_privatra_card(\"${cards[1]}\");" }
        bridge(vas).native_bc_can_pay()
        sdk.idleUntil("the answer") { shadowOf(vas).lastLoadedUrl == "javascript:can_pay(\"true\");;" }

        bridge(vas).native_bc_open_external("https://shop.example/offer")
        started(activity).let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://shop.example/offer", it.dataString) }
        bridge(vas).native_bc_share_string("<b>Offer</b>")
        started(activity).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.let {
            assertEquals(Intent.ACTION_SEND, it.action); assertEquals("text/html", it.type); assertEquals("<b>Offer</b>", it.getStringExtra(Intent.EXTRA_TEXT))
        }
        assertTrue(follow(vas, "mailto:help@shop.example"))
        started(activity).let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("mailto:help@shop.example", it.dataString) }
        assertTrue(follow(vas, "tel:+431234"))
        started(activity).let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:+431234", it.dataString) }
    }

    @Test
    fun theOnboardingAndOtherSheetsCloseOnTheirBridgeSendLinksOutToTheBrowserAndRefusePlainHttp() {
        val (activity) = sdk.unlockedWallet("Card 1")
        val vas = mainVas(activity)
        finishLoading(vas)
        bridge(vas).native_bc_start_onboarding()
        assertTrue(sheetLoads(activity).startsWith("https://${sdk.server.hostAndPort()}/onboarding/"))
        assertTrue(sdk.shown(activity, "Add account") != null)
        (shadowOf(sdk.sheetPage(activity)).getJavascriptInterface("privatra") as WebViewJSBridge).native_bc_close_webview()
        sdk.idleUntil("the sheet closed") { sdk.sheetPage(activity) == null }

        val offers = "https://${sdk.server.hostAndPort()}/vas/offers"
        bridge(vas).native_bc_open_internal(offers)
        assertEquals(offers, sheetLoads(activity))
        val page = sdk.sheetPage(activity)!!
        assertTrue(follow(page, "externalbrowser://shop.example/terms"))
        started(activity).let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://shop.example/terms", it.dataString) }
        assertFalse(follow(page, "https://shop.example/next"))
        assertTrue(follow(page, "http://shop.example/next"))
        sdk.idleUntil("the error") { sdk.click(activity, "Close") }
        sdk.idleUntil("the sheet closed") { sdk.sheetPage(activity) == null }
    }

    @Test
    fun aMiniAppOverlayGetsItsOptionsAndClosesAndAMiniAppsPaymentOpensInTheApp() {
        val (activity) = sdk.unlockedWallet("Card 1")
        val vas = mainVas(activity)
        finishLoading(vas)
        val miniApp = "https://${sdk.server.hostAndPort()}/vas/mini-app"
        bridge(vas).native_bc_open_webview_overlay_with_url(JSONObject().put("url", miniApp).put("title", "Shop").put("heightInPercent", "80")
            .put("options", "{\"table\":7}").toString())
        assertEquals(miniApp, sheetLoads(activity))
        val overlay = sdk.sheetPage(activity)!!
        finishLoading(overlay)
        assertEquals("javascript:window.get_overlay_params = function() { return {\"table\":7}; };", shadowOf(overlay).lastLoadedUrl)
        bridge(overlay).native_bc_close_miniapp()
        sdk.idleUntil("the overlay closed") { sdk.sheetPage(activity) == null }

        // the mini app names itself and asks to pay what the shop's code names; the service keeps its page in the app
        bridge(vas).native_bc_set_mini_app_tracking_id("shop-app")
        bridge(vas).native_bc_initiate_payment(JSONObject().put("ecom_id", sdk.payments.merchantQrCode("Shop")).put("x-success", "")
            .put("x-error", "").put("x-cancel", "").put("keep_mini_app_open", 1).toString())
        assertTrue(sheetLoads(activity).contains("/merchants/Shop/pay?"))
    }
}
