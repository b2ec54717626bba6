/*
 * Exposes card data by reading each property straight from the injected CardRepository on every
 * access. Nothing is cached here, so each read reflects whatever the repository returns at that
 * moment.
 */
package at.privatra.sdk.ui.features.provider

import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.ui.business.card.CardRepository
import at.privatra.sdk.ui.business.models.BCUiPayableAccount

class BCUiCardProviderImpl internal constructor(
    private val cardRepository: CardRepository,
) : BCUiCardProvider {
    
    override val payableAccounts: List<BCUiPayableAccount>
        get() = cardRepository.payableAccounts

    override val canPay: Boolean
        /**
         * canPay and currentPayableAccount declare BCTokenException, so Java callers are made to
         * handle it when the repository call throws.
         */
        @Throws(BCTokenException::class)
        get() = cardRepository.canPay()

    override val currentPayableAccount: BCUiPayableAccount?
        @Throws(BCTokenException::class)
        get() = cardRepository.currentPayableAccount

    override val currentContractId: String?
        get() = cardRepository.currentContractId

    override val currentBarcode: String?
        get() = cardRepository.currentBarcode
}
