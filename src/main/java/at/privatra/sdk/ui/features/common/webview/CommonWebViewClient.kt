/*
 * Adapts WebView page-load events into callbacks for the hosting screen. onPageStarted resets
 * per-load state and shows loading, and the error callbacks record failures. onPageFinished hides
 * loading and, if no error was recorded, clears history, reports the title and shows the view.
 * Navigation to mailto, tel, https PDF links or URLs claimed by customUrlLoading is consumed
 * instead of loaded. The flags and the latch are shared by all callbacks, so results depend on the
 * order WebView calls them for a load.
 */
package at.privatra.sdk.ui.features.common.webview

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import at.privatra.sdk.core.network.BCNetworkUtil
import at.privatra.sdk.ui.business.models.BCUiNetworkError
import at.privatra.sdk.ui.features.webview.WebViewCallback
import at.privatra.sdk.ui.injection.KoinComponent

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

internal open class CommonWebViewClient(
    private val context: Context,
    private val clearHistory: () -> Unit,
    private val loadUrl: (String) -> Unit,
    private val onFirstPageLoaded: (() -> Unit)? = null,
    private val goBack: () -> Unit,
    private val setVisibility: (Int) -> Unit,
    private val titleCallback: ((String?) -> Unit)? = null
) : WebViewClient(), KoinComponent {

    /**
     * Set by handleError and cleared by each connected onPageStarted; while true, onPageFinished
     * skips the success steps.
     */
    private var errorOccurred: Boolean = false
    /**
     * Set on a main-document 404 so the next onPageStarted neither clears errorOccurred nor shows
     * loading again.
     */
    private var ignoreNextPageStart: Boolean = false
    /**
     * Loading visibility is only reported when the callback also implements WebViewCallback.
     */
    var callback: CommonWebViewCallback? = null
    var customUrlLoading: ((url: String) -> Boolean)? = null

    /**
     * Each error callback replaces it with a count of one and releases it before returning;
     * onPageStarted resets it to an already open latch.
     */
    private var pageLoadLatch: CountDownLatch = CountDownLatch(0)
    /**
     * Becomes true once, at the first error-free main-page finish, so onFirstPageLoaded fires once
     * unless a caller resets the flag.
     */
    var isInitialPageLoaded = AtomicBoolean(false)

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        if (ignoreNextPageStart) {
            ignoreNextPageStart = false
        } else if (BCNetworkUtil.isNetworkConnected(context)) {
            pageLoadLatch = CountDownLatch(0)
            errorOccurred = false
            (callback as? WebViewCallback)?.onShowLoading(true)
            if (url != null) {
                // mailto and tel pages are forwarded here as well as in shouldOverrideUrlLoading.
                when {
                    url.startsWith("mailto:") -> callback?.loadMailto(url)
                    url.startsWith("tel:") -> callback?.loadPhone(url)
                }
            }
        } else {
            // An offline start takes the same path as error code -2, so onError is raised and the
            // success steps are later skipped.
            handleError(-2)
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        val mainUrl = view?.url?.split("?")?.get(0)
        val evalUrl = url?.split("?")?.get(0)
        if (mainUrl != null && !mainUrl.equals("about:blank", ignoreCase = true) && mainUrl == evalUrl) {
            try {
                // Waits on whichever latch is current; an interruption is swallowed and processing
                // continues.
                pageLoadLatch.await()
            } catch (e: InterruptedException) {
            }
            (callback as? WebViewCallback)?.onShowLoading(false)
            if (!errorOccurred && !url.equals("about:blank", true)) {
                if (isInitialPageLoaded.compareAndSet(false, true)) {
                    onFirstPageLoaded?.invoke()
                }
                clearHistory()
                // view is non-null here because mainUrl was read from it.
                titleCallback?.invoke(view!!.title)
                setVisibility(View.VISIBLE)
            }
        }
    }

    /**
     * Only errors for the main URL (query ignored), or any error while the page is about:blank,
     * reach handleError; subresource failures are dropped.
     */
    @TargetApi(Build.VERSION_CODES.M)
    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        pageLoadLatch = CountDownLatch(1)
        val mainUrl = view?.url?.split("?")?.get(0)
        val errorUrl = request?.url?.toString()?.split("?")?.get(0)
        if (mainUrl != null) {
            if (mainUrl.equals("about:blank", ignoreCase = true) || mainUrl == errorUrl) {
                handleError(error?.errorCode)
            }
        }
        pageLoadLatch.countDown()
    }

    /**
     * This overload records no error and only leaves an already released latch.
     */
    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?
    ) {
        pageLoadLatch = CountDownLatch(1)
        pageLoadLatch.countDown()
    }

    @TargetApi(Build.VERSION_CODES.M)
    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        pageLoadLatch = CountDownLatch(1)
        val errorCode = errorResponse?.statusCode
        // Unlike the other checks, this compares full URLs including the query, so only a 404 on
        // the exact main document counts.
        if (errorCode == 404 && view?.url == request?.url?.toString()) {
            ignoreNextPageStart = true
            handleError(errorCode)
        }
        pageLoadLatch.countDown()
        super.onReceivedHttpError(view, request, errorResponse)
    }

    /**
     * Returning true stops WebView from loading the URL; only the else branch leaves the decision
     * to WebView.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        when {
            // A null URL reports an error and is still consumed.
            url == null -> callback?.onError(BCUiNetworkError)
            url.startsWith("mailto:") -> callback?.loadMailto(url)
            url.startsWith("tel:") -> callback?.loadPhone(url)
            url.endsWith(".pdf") and url.contains("https://") -> loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=$url")
            // A false or null result falls through to the default handling.
            customUrlLoading?.invoke(url) == true -> {
                // implementation is handled by customUrlLoading
            }
            else -> return super.shouldOverrideUrlLoading(view, url)
        }
        return true
    }

    /**
     * Codes other than -2, 404 and -10 only set the error flag. For -10, goBack is posted to the
     * main looper after 100 ms rather than called directly.
     */
    private fun handleError(errorCode: Int?) {
        errorOccurred = true
        fun runGoBack(client: CommonWebViewClient) {
            client.goBack()
        }

        when (errorCode) {
            -2, 404 -> callback?.onError(BCUiNetworkError)
            -10 -> Handler(Looper.getMainLooper()).postDelayed({ runGoBack(this) }, 100)
        }
    }
}
