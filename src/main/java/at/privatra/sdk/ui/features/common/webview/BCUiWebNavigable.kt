/*
 * Two-member contract: navigateBack returns a Boolean, and load takes a URL string.
 */
package at.privatra.sdk.ui.features.common.webview

interface BCUiWebNavigable {
    fun navigateBack(): Boolean
    fun load(url: String)
}
