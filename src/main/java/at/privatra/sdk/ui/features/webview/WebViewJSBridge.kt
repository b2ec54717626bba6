/*
 * Gives page scripts a set of native methods that, through callback, open an external browser, set
 * whether the flow may resume, or close the web view, plus an optional card-menu action. Each
 * method posts its work to the main looper instead of running on the web view's JavaScript bridge
 * thread. The private helpers run inside those posted tasks, so callback is read only when the
 * task runs, and an action is dropped if callback is still null then.
 */
package at.privatra.sdk.ui.features.webview

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

internal class WebViewJSBridge(
    private val onCardMenuClose: (() -> Unit)? = null
) {
    /**
     * Bound to the main looper, so every posted action runs on the UI thread in the order the
     * scripts called.
     */
    private val webViewHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Assigned after construction by the owner; it may stay null, and then the posted actions do
     * nothing.
     */
    var callback: WebViewCallback? = null

    @JavascriptInterface
    fun native_bc_open_external(url: String) {
        webViewHandler.post { openExternalNoResume(this, url) }
    }

    @JavascriptInterface
    fun native_bc_open_external_allow_resume(url: String) {
        webViewHandler.post { openExternalWithResume(this, url) }
    }

    @JavascriptInterface
    fun native_bc_allow_resume_onboarding() {
        webViewHandler.post { allowResumeOnboarding(this) }
    }

    @JavascriptInterface
    fun native_bc_deny_resume_onboarding() {
        webViewHandler.post { denyResumeOnboarding(this) }
    }

    @JavascriptInterface
    fun native_bc_card_menu_use_close() {
        webViewHandler.post { runCardMenuClose(this) }
    }

    @JavascriptInterface
    fun native_bc_close_webview() {
        webViewHandler.post { closeWebview(this) }
    }

    @JavascriptInterface
    fun native_bc_refresh_history() {
        webViewHandler.post { refreshHistory() }
    }

    private fun openExternalNoResume(bridge: WebViewJSBridge, url: String) {
        // The resume flag is set before the browser opens, so the callback already knows it when
        // the app is left.
        bridge.callback?.onAllowResume(false)
        bridge.callback?.loadExternalBrowser(url)
    }

    private fun openExternalWithResume(bridge: WebViewJSBridge, url: String) {
        bridge.callback?.onAllowResume(true)
        bridge.callback?.loadExternalBrowser(url)
    }

    private fun allowResumeOnboarding(bridge: WebViewJSBridge) {
        bridge.callback?.onAllowResume(true)
    }

    private fun denyResumeOnboarding(bridge: WebViewJSBridge) {
        bridge.callback?.onAllowResume(false)
    }

    private fun runCardMenuClose(bridge: WebViewJSBridge) {
        // Does nothing if no lambda was given to the constructor.
        bridge.onCardMenuClose?.invoke()
    }

    private fun closeWebview(bridge: WebViewJSBridge) {
        bridge.callback?.onClose()
    }

    private fun refreshHistory() {
        // Intentionally does nothing
    }
}
