/*
 * Gives page scripts the native_bc_* methods. The WebView invokes them on a background thread, and
 * each one posts its work to the main looper before forwarding to callback. While callback is
 * null, the posted work does nothing. Three of the methods are no-ops. Replies for loyalty data
 * and can-pay go through the constructor lambdas, which VasWebView uses to evaluate JavaScript
 * back into the page.
 */
package at.privatra.sdk.ui.features.vas

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import org.json.JSONObject

/**
 * Implementation of the VAS JS API for the Android WebView.
 *
 * @property callback interface this implementation calls through
 */
class VasWebViewJSBridge(
    private val onLoyaltyData: (String) -> Unit,
    private val onCanPay: (Boolean) -> Unit,
) {

    /**
     * Set by VasWebView whenever its own callback changes.
     */
    var callback: VasWebViewCallback? = null

    /**
     * Bound to the main looper so that callback work and the resulting WebView calls run on the
     * main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun native_bc_app_focus() {
        handler.post {
            // no-op
        }
    }

    @JavascriptInterface
    fun native_bc_can_pay() {
        handler.post { callback?.let { onCanPay(it.canPay) } }
    }

    @JavascriptInterface
    fun native_bc_ask_geo() {
        handler.post { callback?.onRequestLocation() }
    }

    @JavascriptInterface
    fun native_bc_ask_loyalty() {
        // Missing loyalty data is sent as the text "null", which VasWebView then quotes into a JS
        // string.
        handler.post { callback?.let { onLoyaltyData(it.loyaltyData ?: "null") } }
    }

    @JavascriptInterface
    fun native_bc_minimize_webview() {
        handler.post {
            // no-op
        }
    }

    @JavascriptInterface
    fun native_bc_open_external(url: String) {
        handler.post { callback?.loadExternalBrowser(url = url) }
    }

    @JavascriptInterface
    fun native_bc_open_internal(url: String) {
        handler.post { callback?.onLoad(url) }
    }

    /**
     * Expects a JSON object such as {"url":"…","heightInPercent":"50"}. Invalid JSON or a missing
     * url drops the request without any callback.
     */
    @JavascriptInterface
    fun native_bc_open_webview_overlay_with_url(params: String) {
        handler.post {
            try {
                JSONObject(params).let {
                    val url = it.getString("url")
                    val title = if (it.has("title")) it.getString("title") else null

                    val options = if (it.has("options")) it.getString("options") else null
                    // Falls back to 100 when the key is missing or not an integer. For example,
                    // "50" gives 50, while "50.5" keeps 100.
                    var heightInPercent = 100
                    try {
                        heightInPercent = it.getString("heightInPercent").toInt()
                    } catch (_: Exception) {
                        //Ignore
                    }
                    val miniAppId =
                        if (it.has("miniAppId")) it.getString("miniAppId") else null
                    callback?.onOverlayWebView(url, title, heightInPercent, options, miniAppId)
                }
            } catch (_: Exception) {
                // Ignore
            }
        }
    }

    @JavascriptInterface
    fun native_bc_start_onboarding() {
        handler.post { callback?.onOnboarding() }
    }

    @JavascriptInterface
    fun native_bc_refresh_history() {
        handler.post {
            // no-op
        }
    }

    @JavascriptInterface
    fun native_bc_close_miniapp() {
        handler.post { callback?.onClose() }
    }

    @JavascriptInterface
    fun native_bc_initiate_payment(paymentParams: String) {
        handler.post { callback?.onPayment(paymentParams) }
    }

    /**
     * Merchant token payments go through the same onPayment path as plain payments.
     */
    @JavascriptInterface
    fun native_bc_initiate_merchant_token_payment(paymentParams: String) {
        handler.post { callback?.onPayment(paymentParams) }
    }

    @JavascriptInterface
    fun native_bc_share_string(content: String) {
        handler.post { callback?.share(content = content) }
    }

    @JavascriptInterface
    fun native_bc_set_mini_app_tracking_id(id: String) {
        handler.post { callback?.setMiniAppId(id) }
    }

    @JavascriptInterface
    fun native_bc_scan_code() {
        handler.post { callback?.onScanner() }
    }

    @JavascriptInterface
    fun native_bc_play_sound(soundType: String) {
        handler.post { callback?.onSound(soundType) }
    }

    @JavascriptInterface
    fun native_bc_vibrate() {
        handler.post { callback?.onVibrate() }
    }
}
