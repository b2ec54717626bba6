/*
 * Exposes the token manager's callback-based card lookup as a suspend function that resumes with
 * the card list once awaitCallback receives the result.
 */
package at.privatra.sdk.ui.business.token

import at.privatra.sdk.token.BCCard
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.utils.coroutines.awaitCallback

internal class TokenSdkWrapperImpl(private val tokenManager: BCTokenManager) : TokenSdkWrapper, KoinComponent {

    override suspend fun getCards(): List<BCCard> {
        return awaitCallback { tokenManager.getCards(it) }
    }

}
