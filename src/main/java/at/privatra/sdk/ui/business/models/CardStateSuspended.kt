/*
 * Card state holding the URL with the suspension details.
 */
package at.privatra.sdk.ui.business.models

internal data class CardStateSuspended(val detailsUrl: String) : CardState()
