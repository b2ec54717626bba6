/*
 * Declares one suspending call that returns the token SDK's cards.
 */
package at.privatra.sdk.ui.business.token

import at.privatra.sdk.token.BCCard

internal interface TokenSdkWrapper {
    suspend fun getCards(): List<BCCard>
}
