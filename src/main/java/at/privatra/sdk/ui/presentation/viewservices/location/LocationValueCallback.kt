package at.privatra.sdk.ui.presentation.viewservices.location

import android.location.Location
import at.privatra.sdk.ui.utils.rx.Nullable
import io.reactivex.rxjava3.functions.Consumer
import kotlin.coroutines.Continuation

/**
 * Simple [Consumer] which forwards the value to `continuation.resumeWith`
 *
 * @param continuation to handle
 */
internal class LocationValueCallback(private val continuation: Continuation<Location?>) : Consumer<Nullable<Location>> {

    /**
     * Unwraps Nullable, so a missing location reaches the caller as plain null.
     */
    override fun accept(nullableLocation: Nullable<Location>) {
        continuation.resumeWith(Result.success(nullableLocation.value))
    }
}
