package at.privatra.sdk.ui.features.card.cardcontainer

/**
 * Entry of a card item in the pager
 */
internal data class PagerItem(
    val id: Int,
    val value: String
)
