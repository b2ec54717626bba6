/*
 * Card state wrapping the Throwable that caused the failure.
 */
package at.privatra.sdk.ui.business.models

internal data class CardStateError(val error: Throwable) : CardState()
