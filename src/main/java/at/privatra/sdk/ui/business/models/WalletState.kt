/*
 * Sealed base for wallet states, which WalletStateLocked extends.
 */
package at.privatra.sdk.ui.business.models

sealed class WalletState
