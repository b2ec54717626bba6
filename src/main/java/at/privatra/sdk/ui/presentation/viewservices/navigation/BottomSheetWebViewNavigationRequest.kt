/*
 * Navigation request for a web view bottom sheet at url; of its flags, only openedFromMainVas
 * defaults to true.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

class BottomSheetWebViewNavigationRequest(
    val title: String?,
    val url: String,
    val useVasWebView: Boolean = false,
    val hideTitle: Boolean = false,
    val openedFromMainVas: Boolean = true
) : NavigationRequest()
