/*
 * Fetches the tutorial while a progress indicator shows, then goes either to payment or to the
 * tutorial screen. load turns progress on, fetches through TutorialFetcher under runWithProgress
 * with a 3000 ms timeout and turns progress off in finally. Any exception on the way becomes null.
 */
package at.privatra.sdk.ui.features.privatra

import at.privatra.sdk.token.BCTutorial
import at.privatra.sdk.ui.presentation.viewservices.navigation.TutorialNavigationRequest
import at.privatra.sdk.ui.utils.coroutines.runWithProgress
import kotlinx.coroutines.CoroutineScope

internal class TutorialLoader(
    private val model: BCUiPrivatraViewModel
) {

    suspend fun load(scope: CoroutineScope) {
        val fetcher = TutorialFetcher(model)

        val tutorial = try {
            model.progressService?.progressVisible?.accept(true)
            scope.runWithProgress(null, timeoutInMs = 3000) {
                fetcher.fetch()
            }
        } catch (e: Exception) {
            null
        } finally {
            model.progressService?.progressVisible?.accept(false)
        }

        // A null tutorial or one with no pages goes to payment; only a tutorial with at least one
        // page raises the tutorial navigation request.
        if (tutorial?.pages.isNullOrEmpty()) {
            model.navigateToPayment()
        } else {
            model.navigationRequestSource.raise(TutorialNavigationRequest(tutorial))
        }
    }

    private class TutorialFetcher(
        private val model: BCUiPrivatraViewModel
    ) {
        /**
         * Any repository exception becomes null, so load treats a failure as a missing tutorial.
         */
        suspend fun fetch(): BCTutorial? {
            return try {
                model.settingsRepository.requestTutorial()
            } catch (e: Exception) {
                null
            }
        }
    }
}
