/*
 * Puts the SDK's fragment into the window's content container and sends each Back press on to that
 * fragment instead of the activity's default handling.
 */
package example

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import at.privatra.sdk.ui.features.privatra.BCUiPrivatraFragment

/** Shows the SDK's first-run flow and hands Back to it. */
class ExampleActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the fragment by itself; adding it again
        // here would stack a second copy over it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, BCUiPrivatraFragment.createInstance()).commit()
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                (supportFragmentManager.findFragmentById(android.R.id.content) as BCUiPrivatraFragment).onBackPressed()
            }
        })
    }
}
