package at.privatra.sdk.ui.features.provider

import at.privatra.sdk.ui.business.models.BCUiPayableAccount

/**
 * Gives the SDK the payable accounts and the current card.
 */
interface BCUiCardProvider {
    val payableAccounts: List<BCUiPayableAccount>
    val canPay: Boolean
    val currentPayableAccount: BCUiPayableAccount?
    val currentContractId: String?
    val currentBarcode: String?
}
