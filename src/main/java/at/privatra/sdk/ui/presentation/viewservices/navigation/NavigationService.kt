/*
 * Lets a view subscribe to a ViewRequest stream of NavigationRequest values, run one directly, and
 * be disposed.
 */
package at.privatra.sdk.ui.presentation.viewservices.navigation

import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import io.reactivex.rxjava3.disposables.Disposable

interface NavigationService : Disposable {
    fun subscribeViewRequest(viewRequest: ViewRequest<NavigationRequest>)
    fun executeNavigationRequest(navRequest: NavigationRequest)
}
