/*
 * Error callback of type (BCUiError) -> Unit that discards every error it receives.
 */
package at.privatra.sdk.ui.features.payment

import at.privatra.sdk.ui.business.models.BCUiError

private object IgnoreBCUiErrorHandler: (BCUiError) -> Unit {
    override fun invoke(p1: BCUiError) {
        // ignore BCUiError
    }
}
