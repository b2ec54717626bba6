/*
 * Republishes the repository's card models when invoked as an action.
 */
package at.privatra.sdk.ui.business.card

internal class RefreshPaymentAction(private val repository: CardRepositoryImpl) : () -> Unit {
    override fun invoke() {
        repository.publishCardModels()
    }
}
