/*
 * Declares the card repository contract that the card UI reads from. It offers observable streams
 * of card ids, payable accounts, the current card header, wallet state and card index, alongside
 * snapshot getters for several of the same current values. Per-card display state comes from
 * getCardModel as a stream of cell models. Suspending calls cover card removal, QR processing,
 * menus, VAS and onboarding URLs. Where a snapshot and a stream describe the same data, callers
 * use the getter for one-off reads and the stream to follow changes.
 */
package at.privatra.sdk.ui.business.card

import at.privatra.sdk.token.BCCardMenu
import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.token.BCTokenQRCodeResponse
import at.privatra.sdk.token.BCUiSdkConfig
import at.privatra.sdk.ui.business.models.BCUiPayableAccount
import at.privatra.sdk.ui.business.models.CardCellModel
import at.privatra.sdk.ui.business.models.CardHeaderModel
import at.privatra.sdk.ui.business.models.PaymentModel
import at.privatra.sdk.ui.business.models.WalletState
import at.privatra.sdk.ui.utils.rx.Nullable
import io.reactivex.rxjava3.core.Observable

interface CardRepository {

    val cardIds: Observable<List<String>>

    /**
     * The getter is declared to throw BCTokenException, so reading this property can fail and
     * callers must handle that.
     */
    @get:Throws(BCTokenException::class)
    val currentPayableAccount: BCUiPayableAccount?

    val payableAccounts: List<BCUiPayableAccount>

    val payableAccountsFlow: Observable<List<BCUiPayableAccount>>

    /**
     * RxJava 3 streams cannot emit null, so the header is wrapped in Nullable to signal that there
     * is no current card header.
     */
    val currentCardHeader: Observable<Nullable<CardHeaderModel>>

    val walletState: Observable<WalletState>

    val currentCardIndex: Int

    /**
     * Stream counterpart of currentCardIndex, for callers that must react to index changes.
     */
    val currentCardIndexFlow: Observable<Int>

    val currentContractId: String?

    val currentCardId: String?

    fun getCardModel(cardId: String): Observable<CardCellModel>

    val currentBarcode: String?

    suspend fun removeCard(cardId: String)

    fun reloadCards()

    /**
     * miniAppId is optional. Omitting it passes null to the implementation.
     */
    suspend fun processQrCode(
        cardId: String,
        qrCode: String,
        miniAppId: String? = null
    ): BCTokenQRCodeResponse

    suspend fun getCardMenu(): BCCardMenu

    val appType: BCUiSdkConfig.AppType

    /**
     * The payment model is supplied together with the card id it applies to.
     */
    fun onMCommerceBarcodeRequest(cardId: String, paymentModel: PaymentModel)

    suspend fun getVasWebViewUrl(): String

    fun showVasWebView(): Boolean

    suspend fun getOnboardingUrl(): String?

    @Throws(BCTokenException::class)
    fun canPay(): Boolean

    fun resetCurrentCardIndex()

    suspend fun shouldAutoStartOnboarding(): Boolean

    fun cancelPayment(account: String)

    fun createSettings(settings: BCCardMenu?): BCCardMenu

    fun isDefaultCardAvailable():Boolean
    companion object {
        const val DEFAULT_CARD = "DEFAULT_CARD"
    }
}
