package at.privatra.sdk.ui.business.models

/**
 * The waiting CardState: a single stateless instance, compared by identity.
 */
object CardStateWaiting : CardState()
