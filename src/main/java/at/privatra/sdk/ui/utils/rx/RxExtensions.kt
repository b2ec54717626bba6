package at.privatra.sdk.ui.utils.rx

import l9.d
import o9.b
import q9.e_2
import timber.log.Timber

fun <T : Any> d<T>.subscribeIO(consumer: e_2<in T>?): b =
    F(ba.a.b())
        .z(ba.a.b())
        .C({ acceptIo(consumer, it) }, { logIoError(it) })

fun <T : Any> d<T>.subscribeMain(consumer: e_2<in T>?): b =
    F(ba.a.b())
        .z(n9.a.a())
        .C({ acceptMain(consumer, it) }, { logMainError(it) })

private fun logIoError(e: Throwable) {
    Timber.e(e)
}

private fun <T : Any> acceptIo(consumer: e_2<in T>?, it: T) {
    consumer?.accept(it)
}

private fun logMainError(e: Throwable) {
    Timber.e(e)
}

private fun <T : Any> acceptMain(consumer: e_2<in T>?, it: T) {
    consumer?.accept(it)
}
