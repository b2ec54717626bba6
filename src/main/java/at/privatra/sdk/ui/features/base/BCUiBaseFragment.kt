package at.privatra.sdk.ui.features.base

import androidx.fragment.app.Fragment

/**
 * Base of every SDK fragment.
 */
abstract class BCUiBaseFragment : Fragment()
