/*
 * Locked wallet state with an optional card id and a cancellable flag, both with defaults.
 */
package at.privatra.sdk.ui.business.models

data class WalletStateLocked(
    val cardId: String? = null,
    val cancellable: Boolean = false
) : WalletState()
