/*
 * Adds two Observable extensions that do the upstream work on the IO scheduler and hand each item
 * to an optional consumer, either on an IO thread or on the Android main thread. A null consumer
 * still subscribes but drops items, and errors are only logged through Timber, never rethrown.
 */
package at.privatra.sdk.ui.utils.rx

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber

/**
 * Both upstream work and onNext run on IO scheduler threads, so onNext here must not touch views.
 */
fun <T : Any> Observable<T>.subscribeIO(onNext: Consumer<in T>?): Disposable =
    subscribeOn(Schedulers.io())
        .observeOn(Schedulers.io())
        .subscribe({ acceptIo(onNext, it) }, { logIoError(it) })

/**
 * Each item is delivered on the Android main thread, so onNext may update UI while the source
 * stays on IO.
 */
fun <T : Any> Observable<T>.subscribeMain(onNext: Consumer<in T>?): Disposable =
    subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ acceptMain(onNext, it) }, { logMainError(it) })

private fun logIoError(e: Throwable) {
    Timber.e(e)
}

private fun <T : Any> acceptIo(consumer: Consumer<in T>?, it: T) {
    consumer?.accept(it)
}

private fun logMainError(e: Throwable) {
    Timber.e(e)
}

private fun <T : Any> acceptMain(consumer: Consumer<in T>?, it: T) {
    consumer?.accept(it)
}
