/*
 * Hosts VAS pages, pushes host values into them by evaluating JavaScript, and registers a
 * VasWebViewJSBridge for the page's calls back. Each value is stored in a pending field and then
 * flushed. A flush does nothing until isInitialPageLoaded is true; after that it runs its script
 * and clears the field. Values set before the first load are therefore sent once from
 * onInitialPageLoaded. Loyalty data and can-pay values arrive through the bridge's lambdas instead
 * of setters. Setting callback also hands it to the bridge.
 */
package at.privatra.sdk.ui.features.vas

import android.content.Context
import android.location.Location
import android.util.AttributeSet
import at.privatra.sdk.ui.features.common.webview.CommonWebView
import at.privatra.sdk.ui.features.common.webview.CommonWebViewCallback
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

internal class VasWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    CommonWebView(context, attrs, defStyleAttr) {

    private var currentCardId: String? = null
    private var loyaltyData: String? = null
    private var canPay: Boolean? = null
    private var overlayParams: String? = null
    private var location: Location? = null

    /**
     * Runs the script as a javascript: URL and appends a semicolon.
     */
    private fun evaluateJs(s: String) = loadUrl("javascript:$s;")

    /**
     * Keeps valid JSON as a literal and quotes anything else. For example, {"a":1} stays an
     * object, 42 stays a number, and the text abc becomes the string "abc".
     */
    private fun toJsValue(value: String): String = try {
        when (val parsed = JSONTokener(value).nextValue()) {
            is JSONObject, is JSONArray, is Number, is Boolean -> parsed.toString()
            JSONObject.NULL -> "null"
            else -> JSONObject.quote(value)
        }
    } catch (_: JSONException) {
        JSONObject.quote(value)
    }
    /**
     * The first lambda receives loyalty data; like the setters, it stores the value and then
     * flushes.
     */
    private val jsBridge: VasWebViewJSBridge =
        VasWebViewJSBridge({
            loyaltyData = it
            flushLoyaltyData()
        }, onCanPay = {
            canPay = it
            flushCanPay()
        })

    fun setCurrentCardId(cardId: String) {
        currentCardId = cardId
        flushCurrentCardId()
    }

    fun setLocation(location: Location) {
        this.location = location
        flushLocation()
    }

    fun setOverlayWebViewOptions(overlayWebViewOptions: String) {
        overlayParams = overlayWebViewOptions
        flushOverlayParams()
    }

    private fun flushCanPay() {
        if (!isInitialPageLoaded) return
        canPay?.let {
            // The boolean is passed to the page as the string "true" or "false", not as a JS
            // boolean.
            evaluateJs("can_pay(\"$it\");")
        }
        canPay = null
    }

    private fun flushCurrentCardId() {
        if (!isInitialPageLoaded) return
        currentCardId?.let {
            // JSONObject.quote escapes the id into a JS string literal, so quotes in it cannot end
            // the script.
            evaluateJs("switch_privatra_card(${JSONObject.quote(it)})")
        }
        currentCardId = null
    }

    private fun flushLocation() {
        if (!isInitialPageLoaded) return
        location?.let {
            // Latitude and longitude are sent as quoted strings.
            evaluateJs("externalSetLocation(\"${it.latitude}\", \"${it.longitude}\")")
        }
        location = null
    }

    private fun flushOverlayParams() {
        if (!isInitialPageLoaded) return
        overlayParams?.let {
            // Defines a function that the page can call later to read the options. toJsValue lets
            // JSON options arrive as objects instead of strings.
            evaluateJs("window.get_overlay_params = function() { return ${toJsValue(it)}; }")
        }
        overlayParams = null
    }

    private fun flushLoyaltyData() {
        if (!isInitialPageLoaded) return
        loyaltyData?.let {
            evaluateJs("set_loyalty_data(${JSONObject.quote(it)})")
        }
        loyaltyData = null
    }

    /**
     * Keeps this field, the base class and the bridge in step. A callback that is not a
     * VasWebViewCallback sets the bridge's callback to null, so page calls then do nothing.
     */
    override var callback: CommonWebViewCallback? = null
        set(value) {
            field = value
            super.callback = value
            jsBridge.callback = value as? VasWebViewCallback
        }

    /**
     * Sends every value that was held back while the page loaded.
     */
    override var onInitialPageLoaded: (() -> Unit)? = {
        flushCurrentCardId()
        flushLoyaltyData()
        flushOverlayParams()
        flushLocation()
        flushCanPay()
    }

    init {
        // Exposes the bridge to page scripts as the object privatra.
        this.addJavascriptInterface(jsBridge, "privatra")
    }

}
