/*
 * Lets a view subscribe to a ViewRequest stream of MessageRequest values, run one directly, and be
 * disposed.
 */
package at.privatra.sdk.ui.presentation.viewservices.message

import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import io.reactivex.rxjava3.disposables.Disposable

interface MessageService : Disposable {
    fun subscribeMessageRequests(viewRequest: ViewRequest<MessageRequest>)
    fun executeMessageRequest(messageRequest: MessageRequest)
}
