/*
 * Provides a property delegate whose value lives for one fragment view lifecycle: it is built
 * lazily on first read, cached, then cleared with the optional callback when that view lifecycle
 * is destroyed, so the next view gets a fresh value.
 */
package at.privatra.sdk.ui.presentation.binding

import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

fun <T : Any> Fragment.viewLifecycleLazy(
    onDestroyCallback: (() -> Unit)? = null,
    initialise: () -> T,
): ReadWriteProperty<Fragment, T> = object : ReadWriteProperty<Fragment, T>, DefaultLifecycleObserver {
    private var owner: LifecycleOwner? = null
    private var cachedValue: T? = null

    init {
        // Registered when the delegate is created, with the fragment as owner, so each new view
        // lifecycle owner rebinds this observer.
        viewLifecycleOwnerLiveData.observe(this@viewLifecycleLazy, ::rebindOwner)
    }

    private fun rebindOwner(lifecycleOwner: LifecycleOwner) {
        owner?.lifecycle?.removeObserver(this)
        lifecycleOwner.lifecycle.addObserver(this)
        owner = lifecycleOwner
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        onDestroyCallback?.invoke()
        cachedValue = null
    }

    override fun getValue(thisRef: Fragment, property: KProperty<*>): T {
        return cachedValue ?: initialise().also { cachedValue = it }
    }

    override fun setValue(thisRef: Fragment, property: KProperty<*>, value: T) {
        cachedValue = value
    }
}
