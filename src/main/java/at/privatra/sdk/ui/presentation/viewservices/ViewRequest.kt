package at.privatra.sdk.ui.presentation.viewservices

import io.reactivex.rxjava3.core.Observable

/**
 * The read side of a request pipe from a view model to the view service that carries the requests
 * out.
 */
interface ViewRequest<T : Any> {
    val notifications: Observable<T>
}
