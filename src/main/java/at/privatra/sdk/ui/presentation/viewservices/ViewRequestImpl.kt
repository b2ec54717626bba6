package at.privatra.sdk.ui.presentation.viewservices

import com.jakewharton.rxrelay3.PublishRelay
import io.reactivex.rxjava3.core.Observable

/**
 * Nothing is replayed: a request raised while no service is subscribed is dropped, so a fragment
 * that subscribes again after recreation does not run the last request a second time.
 */
class ViewRequestImpl<T : Any> : ViewRequest<T> {

    private val requests = PublishRelay.create<T>()

    override val notifications: Observable<T> = requests

    fun raise(request: T) = requests.accept(request)
}
