package at.privatra.sdk.ui.features.provider

import androidx.annotation.LayoutRes

/**
 * Gives the SDK the host's layouts for the header and the footer of the payment screen.
 */
interface BCUiCustomLayoutProvider {
    @get:LayoutRes
    val customHeader: Int?

    @get:LayoutRes
    val customFooter: Int?
}
