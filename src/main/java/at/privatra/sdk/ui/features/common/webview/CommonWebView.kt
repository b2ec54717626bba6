/*
 * WebView that turns on scripts, storage, cookies and geolocation, picks its cache mode from
 * network state, matches forced dark to the app theme and starts invisible. It wires both clients
 * to lambdas that call back into this view, and the callback setter pushes the callback to both
 * clients. Themed loads go through load(), which sets the flag that lets clearHistory take effect
 * once.
 */
package at.privatra.sdk.ui.features.common.webview

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import at.privatra.sdk.core.network.BCNetworkUtil
import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.presentation.extensions.isDarkMode

@SuppressLint("RestrictedApi")
open class CommonWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : WebView(context, attrs, defStyleAttr) {

    private val chromeClient = CommonWebChromeClient { load(it) }
    /**
     * The client's url lambda uses the inherited loadUrl, so those loads carry no x-theme header
     * and don't set initialLoadPending. Visibility changes land 400 ms after they are requested.
     */
    private val webViewClient = CommonWebViewClient(
            context,
            { clearHistory() },
            { loadUrl(it) },
            { onInitialPageLoaded?.invoke() },
            {
                // fire back press to web view
                goBack()
            },
            {
                // apply the requested visibility after a delay
                postDelayed({ setVisibility(it) }, 400)
            },
            { callback?.onTitleUpdated(it ?: "") })

    /**
     * For example, load(a) sets this flag, and the first clearHistory then clears history and
     * resets it. Later calls do nothing until the next load().
     */
    private var initialLoadPending = false

    open var callback: CommonWebViewCallback? = null
        set(value) {
            field = value
            chromeClient.callback = callback
            webViewClient.callback = callback
        }
    open var onInitialPageLoaded: (() -> Unit)? = null

    val isInitialPageLoaded get() = webViewClient.isInitialPageLoaded.get()

    init {
        // The view stays hidden until the web view client's visibility lambda shows it.
        visibility = INVISIBLE

        try {
            // setWebContentsDebuggingEnabled is static, so in staging it applies to every WebView
            // in the process. If the environment can't be read, debugging stays off.
            if (BCTokenManager.Instance.get().environment == BCTokenManager.Environment.STAGING) {
                setWebContentsDebuggingEnabled(true)
            }
        } catch (e: BCTokenException) {
            // environment unavailable, debugging stays off
        }

        CookieManager.getInstance().setAcceptCookie(true)

        settings.javaScriptEnabled = true
        settings.setSupportMultipleWindows(true)
        settings.domStorageEnabled = true
        settings.setAppCachePath(context.applicationContext.cacheDir.absolutePath)
        settings.setAppCacheEnabled(true)
        settings.databaseEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.setGeolocationEnabled(true)

        // Network state is read only once here, and the mode isn't refreshed later.
        updateCacheMode()

        setWebChromeClient(chromeClient)
        setWebViewClient(webViewClient)
        installTouchListener()

        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            when(context.isDarkMode) {
                true -> WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_ON)
                else -> WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_OFF)
            }
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY) && context.isDarkMode) {
            WebSettingsCompat.setForceDarkStrategy(settings, WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY)
        }
    }

    private fun updateCacheMode() {
        // A connected, good network gives LOAD_DEFAULT, while being offline or on a bad network
        // serves the cache first.
        settings.cacheMode = if (BCNetworkUtil.isNetworkConnected(context) && !BCNetworkUtil.isBadNetwork(context)) {
            android.webkit.WebSettings.LOAD_DEFAULT
        } else {
            android.webkit.WebSettings.LOAD_CACHE_ELSE_NETWORK
        }
    }

    override fun clearHistory() {
        if (initialLoadPending) {
            initialLoadPending = false
            super.clearHistory()
        }
    }

    fun navigateBack(): Boolean {
        return if (canGoBack()) {
            goBack()
            true
        } else false
    }

    fun load(url: String) {
        // Each call posts its own delayed load, so two quick calls both run, in the order they
        // were made.
        postDelayed({ loadUrlWithTheme(url) }, 200)
    }

    fun setUserAgent(userAgent: String) {
        getSettings().userAgentString = userAgent
    }

    private fun loadUrlWithTheme(url: String) {
        initialLoadPending = true
        loadUrl(
                url,
                mapOf("x-theme" to context.let {
                    when (it.isDarkMode) {
                        true -> "dark"
                        else -> "light"
                    }
                })
        )
    }

    private fun installTouchListener() {
        // Down stops the parent from intercepting so it won't steal the gesture, and up releases
        // it. Returning true consumes the event, so onTouchEvent isn't run a second time.
        setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> v.parent.requestDisallowInterceptTouchEvent(true)
                MotionEvent.ACTION_UP -> v.parent.requestDisallowInterceptTouchEvent(false)
            }
            v.onTouchEvent(event)
            true
        }
    }
}
