package at.privatra.sdk.ui.presentation.viewservices.location

import android.location.Location
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import kotlin.coroutines.Continuation

/**
 * Simple [ObservableOnSubscribe] which resumes the continuation with null when subscribed.
 *
 * @param continuation to handle
 */
internal class EmptyLocationCallback<T : Any>(
    private val continuation: Continuation<Location?>
) : ObservableOnSubscribe<T> {

    /**
     * Runs only when the timeout fires and switches to this source, so the caller gets null.
     */
    override fun subscribe(it: ObservableEmitter<T>) {
        continuation.resumeWith(Result.success(null))
    }
}
