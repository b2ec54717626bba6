/*
 * Callback that raises a navigation request for the account chooser, titled with a localized
 * string resource and carrying the URL given at construction.
 */
package at.privatra.sdk.ui.features.payment

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.presentation.viewservices.navigation.BluebuyNavigationRequest

internal class OpenAccountChooserAction(
    private val model: BCUiPaymentViewModel,
    private val accountChooserUrl: String?,
) : () -> Unit {
    override fun invoke() {
        val activityTitle = model.context.getString(R.string.bcui_blueBuy_accountchooserview_title)
        // A null URL is forwarded to the request as is.
        model
            .navigationRequestImpl
            .raise(BluebuyNavigationRequest(activityTitle, accountChooserUrl))
    }
}
