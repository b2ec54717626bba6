package at.privatra.sdk.token

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The settings menu: the wallet's section and one section per card.
 */
@Parcelize
class BCCardMenu(
    val walletSection: BCCardMenuSection?,
    val cardSection: List<BCCardMenuSection>?
) : Parcelable {

    /**
     * The card sections in the order of the given cards (a section's id is its card's contract
     * id); sections of no given card go last. Null cards leave the menu as it is.
     */
    fun sortByCards(cards: List<BCCard>?): BCCardMenu {
        if (cards == null) return this
        val order = cards.map { it.contractId }
        return BCCardMenu(walletSection, cardSection?.sortedBy { section ->
            order.indexOf(section.uniqueId).let { if (it < 0) Int.MAX_VALUE else it }
        })
    }
}
