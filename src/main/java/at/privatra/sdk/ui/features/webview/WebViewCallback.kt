/*
 * Extends CommonWebViewCallback with loading state, load progress, resume permission and a
 * location-permission request answered through success or error callbacks.
 */
package at.privatra.sdk.ui.features.webview

import at.privatra.sdk.ui.business.models.BCUiError
import at.privatra.sdk.ui.features.common.webview.CommonWebViewCallback

interface WebViewCallback : CommonWebViewCallback {
    fun onShowLoading(show: Boolean)
    fun onLoadingProgressChanged(progress: Int)
    fun onAllowResume(allowed: Boolean)
    fun requestLocationPermission(success: () -> Unit, error: (BCUiError) -> Unit)
}
