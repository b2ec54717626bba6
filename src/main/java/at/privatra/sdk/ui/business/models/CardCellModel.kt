/*
 * Holds the CardState that one card cell in the list displays.
 */
package at.privatra.sdk.ui.business.models

data class CardCellModel(
    val state: CardState
)
