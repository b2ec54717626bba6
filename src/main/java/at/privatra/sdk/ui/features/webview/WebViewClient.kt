/*
 * Decides, URL by URL, whether the web view may load a page itself or whether the page is handled
 * here. The scheme prefix picks the branch: the privatra scheme closes the flow, the two
 * externalbrowser schemes are rewritten to https and opened outside the app, http reports an
 * error, and https pages not on play.google.com load in place. The lambda set as customUrlLoading
 * returns true to block loading, and callback may be null, which skips the side effects but still
 * blocks.
 */
package at.privatra.sdk.ui.features.webview

import android.content.Context
import android.net.Uri

import at.privatra.sdk.ui.business.models.BCUiHttpError
import at.privatra.sdk.ui.features.common.webview.CommonWebViewClient

internal class WebViewClient(
    context: Context,
    clearHistory: () -> Unit,
    loadUrl: (String) -> Unit,
    goBack: () -> Unit,
    setVisibility: (Int) -> Unit,
    onTitleUpdated: (String?) -> Unit
) : CommonWebViewClient(context, clearHistory, loadUrl, null, goBack, setVisibility, onTitleUpdated) {

    init {

        customUrlLoading = setCustomUrlLoading@{ url ->
            var blockLoading = false
            when {
                url.startsWith("privatra://") -> callback?.onClose()
                url.startsWith("externalbrowser-allow-resume://") -> {
                    (callback as? WebViewCallback)?.onAllowResume(true)
                    callback?.loadExternalBrowser("https://" + url.substring(31, url.length))
                }
                url.startsWith("externalbrowser://") -> {
                    (callback as? WebViewCallback)?.onAllowResume(false)
                    callback?.loadExternalBrowser("https://" + url.substring(18, url.length))
                }
                // Play Store links skip this branch and reach else, so they open externally.
                url.startsWith("https://") && Uri.parse(url).host != "play.google.com" -> {
                    return@setCustomUrlLoading false
                }
                url.startsWith("http://") && Uri.parse(url).host != "play.google.com" -> {
                    callback?.onError(BCUiHttpError)
                }
                else -> {
                    // Catches every remaining scheme and the Play Store links, which are passed
                    // unchanged to the external browser.
                    val customUrlLoading = true
                    callback?.loadExternalBrowser(url)
                    return@setCustomUrlLoading customUrlLoading
                }
            }

            blockLoading = true
            return@setCustomUrlLoading blockLoading
        }
    }

    companion object
}
