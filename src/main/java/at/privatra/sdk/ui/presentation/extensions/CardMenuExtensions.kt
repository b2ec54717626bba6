/*
 * Reports a card menu as empty when its wallet section and every card section hold no items.
 */
package at.privatra.sdk.ui.presentation.extensions

import at.privatra.sdk.token.BCCardMenu

internal fun BCCardMenu.isNullOrEmpty(): Boolean {
    return (walletSection == null || walletSection?.items.isNullOrEmpty())
        && (cardSection == null || cardSection.map { it.items.isNullOrEmpty() }.contains(false).not())
}
