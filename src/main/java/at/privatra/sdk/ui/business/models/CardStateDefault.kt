/*
 * Card state saying whether more cards exist and whether loading runs.
 */
package at.privatra.sdk.ui.business.models

data class CardStateDefault(val noMoreCards: Boolean, val isLoading: Boolean) :
    CardState()
