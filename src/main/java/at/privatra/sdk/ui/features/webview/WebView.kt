package at.privatra.sdk.ui.features.webview

import android.content.Context
import android.util.AttributeSet

import at.privatra.sdk.ui.features.common.webview.CommonWebView
import at.privatra.sdk.ui.features.common.webview.CommonWebViewCallback

/**
 * The internal representation of a CommonWebView.
 *
 */
internal class WebView : CommonWebView {
    private val jsBridge: WebViewJSBridge
    private var callback: CommonWebViewCallback? = null
    var webViewClient: WebViewClient

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // The bridge gets a way to clear history when page script asks for it.
        jsBridge = WebViewJSBridge { clearHistory() }
        webViewClient = WebViewClient(
            context,
            clearWebHistory = { clearHistory() },
            loadUrl = { loadUrl(it) },
            goBack = { goBack() },
            showErrorWebPage = { post { visibility = it } },
            onTitleUpdated = { callback?.onTitleUpdated(it ?: "") }
        )
        // This is exposed to page script as the global object 'privatra'.
        addJavascriptInterface(jsBridge, "privatra")
        setWebViewClient(webViewClient)
    }

    override fun setCallback(callback: CommonWebViewCallback?) {
        this.callback = callback
        super.setCallback(callback)
        webViewClient.callback = callback
        // The bridge receives the callback only when it is a WebViewCallback; otherwise it gets
        // null.
        jsBridge.setCallback(this.callback as? WebViewCallback)
    }

    override fun getCallback(): CommonWebViewCallback? = callback
}
