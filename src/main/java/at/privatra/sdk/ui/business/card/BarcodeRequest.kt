/*
 * Asks the token manager for a barcode for the card's reference, forwarding the callback for the
 * result.
 */
package at.privatra.sdk.ui.business.card

import at.privatra.sdk.token.BCBarcode
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.business.models.CardModel

internal class BarcodeRequest(private val repository: CardRepositoryImpl, private val card: CardModel) :
    (BCTokenManager.BCTokenResultCallback<BCBarcode>) -> Unit {

    override fun invoke(callback: BCTokenManager.BCTokenResultCallback<BCBarcode>) {
        // A value returned directly is stored at once as the card's barcode; a model without a
        // card throws.
        repository.tokenManager.requestBarcodeForCard(card.card!!.reference, callback)?.let {
            repository.updateCardBarcode(card.card!!.id, BCBarcode(it, null, null, 0))
        }
    }
}
