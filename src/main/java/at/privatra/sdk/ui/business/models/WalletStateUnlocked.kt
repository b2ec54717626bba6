package at.privatra.sdk.ui.business.models

/**
 * The unlocked WalletState: a single stateless instance, compared by identity.
 */
object WalletStateUnlocked : WalletState()
