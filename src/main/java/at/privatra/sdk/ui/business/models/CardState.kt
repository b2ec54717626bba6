/*
 * Sealed root of card display states, so a when over them can be exhaustive.
 */
package at.privatra.sdk.ui.business.models

sealed class CardState
