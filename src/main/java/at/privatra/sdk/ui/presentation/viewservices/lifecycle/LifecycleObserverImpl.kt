package at.privatra.sdk.ui.presentation.viewservices.lifecycle

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.jakewharton.rxrelay3.BehaviorRelay
import io.reactivex.rxjava3.core.Observable

/**
 * Observes the process lifecycle: the app is in the foreground from its first started activity
 * until its last one stops. A new subscriber gets the current state first.
 */
class LifecycleObserverImpl : LifecycleObserver, DefaultLifecycleObserver {

    private val foreground = BehaviorRelay.createDefault(false)

    override fun isForeground(): Observable<Boolean> = foreground

    override fun onStart(owner: LifecycleOwner) = foreground.accept(true)

    override fun onStop(owner: LifecycleOwner) = foreground.accept(false)
}
