package at.privatra.sdk.ui.features.provider

import androidx.fragment.app.FragmentActivity

/**
 * Gives the SDK the activity it shows its screens in.
 */
interface BCUiContextProvider {
    val activity: FragmentActivity
}
