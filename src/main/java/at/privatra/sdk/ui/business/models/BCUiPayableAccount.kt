package at.privatra.sdk.ui.business.models

import at.privatra.sdk.token.BCCard

/**
 * A card that can pay right now, as offered to the host app and the account choosers.
 */
data class BCUiPayableAccount(
    val cardId: String,
    val contractId: String?,
    val displayName: String?,
    val logoUrl: String?,
    val isBluebuy: Boolean
)

internal fun BCCard.toPayableAccount() = BCUiPayableAccount(id, contractId, displayName, logoUrl, isBlueBuy)

internal fun BCUiPayableAccount.toGenericChooserModel() = GenericChooserModel(displayName.orEmpty(), logoUrl)
