/*
 * Exposes progress visibility as a BehaviorRelay, which replays its latest value to new
 * subscribers, plus a forcing switch.
 */
package at.privatra.sdk.ui.presentation.viewservices.progress

import com.jakewharton.rxrelay3.BehaviorRelay
import io.reactivex.rxjava3.disposables.Disposable

interface ProgressService : Disposable {
    val progressVisible: BehaviorRelay<Boolean>
    fun forceProgress(forceProgress: Boolean)
}
