package at.privatra.sdk.ui.firstrun

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import at.privatra.sdk.ui.HostActivity
import at.privatra.sdk.ui.SdkRule
import at.privatra.sdk.ui.business.models.BCUiEnvironment
import at.privatra.sdk.ui.business.settings.BCUiConfig
import at.privatra.sdk.ui.features.privatra.BCUiPrivatraFragment
import org.robolectric.Robolectric

/** What a host app must set: STAGING at the stand-in, its SDK host (the registration's X-Sdk-Host) and its URL scheme. */
fun hostConfig(endpoint: String) = BCUiConfig(BCUiEnvironment.STAGING, sdkHost = "host.example", appScheme = "example", stagingEndpoint = endpoint)

/** The host activity with the fragment in its content view. */
fun SdkRule.host(fragment: Fragment): HostActivity = Robolectric.buildActivity(HostActivity::class.java).setup().get().also {
    it.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
}

/** A host activity showing the SDK's first-run flow. */
fun SdkRule.firstRun(): HostActivity = host(BCUiPrivatraFragment.createInstance())

private fun fragments(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

/** The screen that the flow shows (the primary fragment of the SDK's root). */
val FragmentActivity.screen: Fragment? get() = supportFragmentManager.fragments.first().childFragmentManager.primaryNavigationFragment

/** The activity's window, then its dialogs' windows. */
fun FragmentActivity.windows(): List<View> = listOf(window.decorView) +
    fragments(supportFragmentManager).mapNotNull { (it as? DialogFragment)?.dialog?.window?.decorView }

/** The texts shown, in the activity and its dialogs. */
fun FragmentActivity.texts(view: View? = null): List<String> = when {
    view == null -> windows().flatMap { texts(it) }
    !view.isShown -> listOf()
    view is TextView -> listOfNotNull(view.text.toString().takeIf { it.isNotBlank() })
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> listOf()
}

private fun find(view: View, text: String): View? = when {
    !view.isShown -> null
    view is TextView && view.text.toString() == text -> view
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
    else -> null
}

/** Taps what shows the text, once it shows. */
fun SdkRule.tap(activity: FragmentActivity, text: String) {
    idleUntil("\"$text\" in ${activity.texts()}", clock = true) { activity.windows().any { find(it, text) != null } }
    activity.windows().firstNotNullOf { find(it, text) }.performClick()
}

/** Types the digits on the PIN pad. */
fun SdkRule.enter(activity: FragmentActivity, pin: String) = pin.forEach { tap(activity, "$it") }

/** Chooses the PIN on the PIN setup: typed, then repeated. */
fun SdkRule.choosePin(activity: FragmentActivity, pin: String) {
    enter(activity, pin)
    idleUntil("the PIN repeated") { "Repeat your PIN" in activity.texts() }
    enter(activity, pin)
}
