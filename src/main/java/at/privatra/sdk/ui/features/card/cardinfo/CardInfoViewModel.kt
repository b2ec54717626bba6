/*
 * Immutable data for the info card: message, button title and optional click action.
 */
package at.privatra.sdk.ui.features.card.cardinfo

internal class CardInfoViewModel(
    val message: String,
    val buttonTitle: String,
    val buttonAction: (() -> Unit)? = null
)
