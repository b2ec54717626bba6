/*
 * Chrome client that loads new-window requests in place through a passed-in loader, lets the
 * callback decide geolocation prompts and see loading progress, and swallows page console output.
 * Geolocation prompts and progress reach the callback only when it is a WebViewCallback.
 */
package at.privatra.sdk.ui.features.common.webview

import android.os.Message
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebView
import at.privatra.sdk.ui.features.webview.WebViewCallback
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.viewservices.location.LocationService
import org.koin.core.component.inject

class CommonWebChromeClient(private val loadUrl: (String) -> Unit) : WebChromeClient(), KoinComponent {

    private val locationService : LocationService by inject()

    var callback: CommonWebViewCallback? = null

    /**
     * This reads the focused link's url from the message data, loads it through loadUrl and
     * returns true. With no handler or no url it returns false, and no window opens.
     */
    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        val newWebViewHandler = view?.handler
        val href = newWebViewHandler?.obtainMessage()
        view?.requestFocusNodeHref(href)
        href?.data?.getString("url")?.let {
            loadUrl.invoke(it)
            return true
        }
        return false
    }

    /**
     * Permission is granted only when device location is on, the callback is a WebViewCallback and
     * that callback grants the request. Every answer passes false for retain, so the page asks
     * again next time.
     */
    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        val webViewCallback = this.callback
        if (locationService.isLocationServiceEnabled() && webViewCallback is WebViewCallback) {
            webViewCallback.requestLocationPermission( { callback?.invoke(origin, true, false) },
                    { callback?.invoke(origin, false, false) } )
        } else {
            callback?.invoke(origin, false, false)
        }
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        val callback = this.callback
        if (callback is WebViewCallback) {
            callback.onLoadingProgressChanged(newProgress)
        }
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        // Return true and ignore all client console output
        return true
    }

}
