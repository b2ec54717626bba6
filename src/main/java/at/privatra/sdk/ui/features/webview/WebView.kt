/*
 * Web view subclass that installs a JavaScript bridge and a custom WebViewClient at construction
 * and passes a single callback on to both. The client gets lambdas back into this view for
 * history, loading, back navigation, visibility and title changes.
 */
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
    private val webViewClient: WebViewClient

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // The bridge can only clear this view's history.
        jsBridge = WebViewJSBridge { clearHistory() }
        webViewClient = WebViewClient(
            context,
            clearHistory = { clearHistory() },
            loadUrl = { loadUrl(it) },
            goBack = { goBack() },
            setVisibility = { post { visibility = it } },
            onTitleUpdated = { callback?.onTitleUpdated(it ?: "") }
        )
        // This is exposed to page script as the global object 'privatra'.
        addJavascriptInterface(jsBridge, "privatra")
        setWebViewClient(webViewClient)
    }

    override var callback: CommonWebViewCallback? = null
        set(value) {
            field = value
            super.callback = value
            webViewClient.callback = value
            // The bridge receives the callback only when it is a WebViewCallback; otherwise it
            // gets null.
            jsBridge.callback = value as? WebViewCallback
        }
}
