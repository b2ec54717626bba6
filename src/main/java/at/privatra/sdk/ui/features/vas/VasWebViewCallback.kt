/*
 * Extends CommonWebViewCallback with the VAS web view's hooks for sound, vibration, scanner,
 * onboarding, location, payment, overlay pages and sharing, and exposes loyalty data and a canPay
 * flag.
 */
package at.privatra.sdk.ui.features.vas

import at.privatra.sdk.ui.features.common.webview.CommonWebViewCallback

interface VasWebViewCallback : CommonWebViewCallback {
    val loyaltyData: String?
    val canPay: Boolean
    fun onVibrate()
    fun onScanner()
    fun onOnboarding()
    fun onSound(soundType: String)
    fun setMiniAppId(id: String)
    fun onLoad(url: String)
    fun onRequestLocation()
    fun onPayment(paymentParams: String)
    fun onOverlayWebView(url: String, title: String?, heightInPercent: Int, options: String?, miniAppId: String?)
    fun share(content: String)
    override fun loadExternalBrowser(url: String)
}
