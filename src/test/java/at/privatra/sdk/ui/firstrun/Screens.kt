package at.privatra.sdk.ui.firstrun

import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import at.privatra.sdk.ui.HostActivity
import at.privatra.sdk.ui.SdkRule
import at.privatra.sdk.ui.features.privatra.BCUiPrivatraFragment

/** The host activity with the fragment in its content view. */
fun SdkRule.host(fragment: Fragment): HostActivity = launch().get().also {
    it.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
}

/** A host activity showing the SDK's first-run flow. */
fun SdkRule.firstRun(): HostActivity = host(BCUiPrivatraFragment.createInstance())

/** The screen that the flow shows (the primary fragment of the SDK's root). */
val FragmentActivity.screen: Fragment? get() = supportFragmentManager.fragments.first().childFragmentManager.primaryNavigationFragment

/** The texts shown, in the activity and its dialogs. */
fun SdkRule.texts(activity: FragmentActivity): List<String> =
    views(activity).filter { it.isShown && it is TextView && it.text.isNotBlank() }.map { (it as TextView).text.toString() }

/** Taps what shows the text, once it shows. */
fun SdkRule.tap(activity: FragmentActivity, text: String) = idleUntil("\"$text\" in ${texts(activity)}", clock = true) { click(activity, text) }

/** Types the PIN on the pad, once it is empty (its delete key hidden). */
fun SdkRule.enter(activity: HostActivity, pin: String) {
    idleUntil("an empty PIN pad") { "Delete" !in texts(activity) }
    typePin(activity, pin)
}

/** Chooses the PIN on the PIN setup: typed, then repeated. */
fun SdkRule.choosePin(activity: HostActivity, pin: String) {
    enter(activity, pin)
    idleUntil("the PIN repeated") { "Repeat your PIN" in texts(activity) }
    enter(activity, pin)
}
