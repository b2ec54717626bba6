/*
 * Converts the token DTOs into the SDK's BC model types. Each extension maps one DTO to its
 * counterpart and calls the extensions for nested DTOs, so a card menu, overlay or tutorial
 * converts in one call from its root. Enum types are matched by constant name, and colour strings
 * become ARGB ints via toColorInt, with unparsable colours turned into null.
 */
package at.privatra.sdk.token

import android.graphics.Color
import androidx.annotation.ColorInt
import java.util.LinkedList

internal fun BCTokenDtoCardMenu.toBCCardMenu(): BCCardMenu {
    return BCCardMenu(
        walletSection?.toBCCardMenuSection(true),
        cardSection?.map { it.toBCCardMenuSection(false) }
    )
}

internal fun BCTokenDtoCardMenuSection.toBCCardMenuSection(isWalletSection: Boolean): BCCardMenuSection {
    val sectionLabel = label
    // the wallet section is identified by its privatra id, card sections by their contract id
    val id = if (isWalletSection) privatraId else contractId
    // Items follow itemsOrder, not the map's order; keys missing from items are skipped, and a
    // null itemsOrder yields an empty list even when items has entries. Example: order [b, x, a]
    // with items {a, b} gives [b, a].
    val sectionItems = LinkedList<BCCardMenuSectionItem>()
    itemsOrder?.forEach { key ->
        val item = items?.get(key) ?: return@forEach
        sectionItems.add(item.toBCCardMenuSectionItem())
    }
    return BCCardMenuSection(id, sectionLabel, iconUrl, sectionItems)
}

internal fun BCTokenDtoCardMenuSectionItem.toBCCardMenuSectionItem(): BCCardMenuSectionItem {
    // An item whose menuItemUrl is null or blank, such as "  ", is typed INFO; any other URL makes
    // it a URL item.
    return BCCardMenuSectionItem(
        iconUrl,
        menuItemUrl,
        label,
        value,
        if (menuItemUrl.isNullOrBlank()) BCCardMenuItemType.INFO else BCCardMenuItemType.URL
    )
}

internal fun BCTokenDtoLimit.toBCLimit(): BCLimit {
    return BCLimit(value?.toBCLimitValue(), velocity?.toBCLimitVelocity(), per_tx)
}

internal fun BCTokenDtoLimitValue.toBCLimitValue(): BCLimitValue {
    return BCLimitValue(
        p1w = p1w,
        p1d = p1d,
        p4d = p4d,
        p10d = p10d,
    )
}

internal fun BCTokenDtoLimitVelocity.toBCLimitVelocity(): BCLimitVelocity {
    return BCLimitVelocity(
        p1h = p1h,
        p1d = p1d,
    )
}

internal fun BCTokenDtoOverlay.toBCOverlay(): BCOverlay {
    var strategy: BCTokenDtoOverlayDisplayStrategy? = displayStrategy
    // Only an ICON strategy on a BLOCKER is replaced; a BLOCKER with another or null strategy
    // keeps it, and other overlay types keep ICON.
    if (type == BCTokenDtoOverlayType.BLOCKER && displayStrategy == BCTokenDtoOverlayDisplayStrategy.ICON) {
        strategy = BCTokenDtoOverlayDisplayStrategy.IMMEDIATE // blocker overlays are shown immediately instead of as an icon
    }
    return BCOverlay(
        title = title,
        body = body,
        displayStrategy = strategy?.toBCOverlayDisplayStrategy(),
        displayStrategyAppearanceDelay = displayStrategyAppearanceDelay,
        type = type?.toBCOverlayType(),
        primaryButton = primaryButton?.toBCOverlayButton(),
        secondaryButton = secondaryButton?.toBCOverlayButton()
    )
}

internal fun BCTokenDtoOverlayButton.toBCOverlayButton(): BCOverlayButton {
    return BCOverlayButton(
        text = label,
        action = action?.toBCOverlayAction(),
        value = url,
        target = target?.toBCOverlayTarget()
    )
}

internal fun BCTokenDtoOverlayAction.toBCOverlayAction(): BCOverlayAction {
    // valueOf needs BCOverlayAction to have a constant with exactly the DTO constant's name,
    // otherwise it throws IllegalArgumentException; the strategy, target, type and tutorial button
    // action mappings below follow the same rule.
    return BCOverlayAction.valueOf(name)
}

internal fun BCTokenDtoOverlayDisplayStrategy.toBCOverlayDisplayStrategy(): BCOverlayDisplayStrategy {
    return BCOverlayDisplayStrategy.valueOf(name)
}

internal fun BCTokenDtoOverlayTarget.toBCOverlayTarget(): BCOverlayTarget {
    return BCOverlayTarget.valueOf(name)
}

internal fun BCTokenDtoOverlayType.toBCOverlayType(): BCOverlayType {
    return BCOverlayType.valueOf(name)
}

internal fun BCTokenDtoTutorial.toBCTutorial(): BCTutorial {
    val tutorialPages = LinkedList<BCTutorialPage>()
    for (page in pages) {
        tutorialPages.add(page.toBCTutorialPage())
    }
    return BCTutorial(
        pages = tutorialPages,
        paginationPrimaryColor = paginationPrimaryColor?.toColorInt(),
        paginationSecondaryColor = paginationSecondaryColor?.toColorInt(),
    )
}

internal fun BCTokenDtoTutorialPage.toBCTutorialPage(): BCTutorialPage {
    return BCTutorialPage(
        title = title,
        titleColor = titleColor?.toColorInt(),
        message = message,
        imageUrl = imageUrl,
        fontColor = fontColor?.toColorInt(),
        primaryButton = primaryButton?.toBCTutorialPageButton(),
        secondaryButton = secondaryButton?.toBCTutorialPageButton(),
    )
}

internal fun BCTokenDtoTutorialPageButton.toBCTutorialPageButton(): BCTutorialPageButton {
    return BCTutorialPageButton(
        title = title,
        backgroundColor = backgroundColor?.toColorInt(),
        fontColor = fontColor?.toColorInt(),
        url = url,
        action = action.toBCTutorialButtonAction()
    )
}

internal fun BCTokenDtoTutorialButtonAction.toBCTutorialButtonAction(): BCTutorialButtonAction {
    return BCTutorialButtonAction.valueOf(name)
}

@ColorInt
internal fun String.toColorInt(): Int? {
    try { return Color.parseColor(this) } catch (e: IllegalArgumentException) { }
    return null
}
