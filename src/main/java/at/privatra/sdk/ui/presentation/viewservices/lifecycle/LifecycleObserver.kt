/*
 * Foreground state stream; LifecycleObserverImpl emits the current value to each new subscriber
 * first.
 */
package at.privatra.sdk.ui.presentation.viewservices.lifecycle

import io.reactivex.rxjava3.core.Observable

interface LifecycleObserver {
    fun isForeground(): Observable<Boolean>
}
