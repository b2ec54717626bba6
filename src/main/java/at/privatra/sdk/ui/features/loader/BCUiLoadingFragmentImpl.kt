package at.privatra.sdk.ui.features.loader

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.features.provider.BCUiLoadingIndicatorStyle
import at.privatra.sdk.ui.injection.InjectionModules
import at.privatra.sdk.ui.injection.KoinComponent

/**
 * Implementation of [BCUiLoadingFragment].
 */
class BCUiLoadingFragmentImpl : BCUiLoadingFragment(), KoinComponent {

    companion object {
        /**
         * Argument key of the loading indicator style.
         */
        private const val EXTRA_STYLE = "EXTRA_STYLE"

        /**
         * Constructs a fragment which represents a loading indicator.
         *
         * @param style the style of the loading indicator
         * @return the loading fragment
         */
        fun createInstance(style: BCUiLoadingIndicatorStyle): BCUiLoadingFragment {
            // The style goes into the arguments bundle, not a field, so it survives the fragment
            // being recreated by the framework.
            return BCUiLoadingFragmentImpl().apply {
                arguments = Bundle(1).apply {
                    putSerializable(EXTRA_STYLE, style)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Initialize DI dependencies to make sure all modules are available
        InjectionModules.init(requireContext())

        // Runs after DI init, so anything resolved during the base onCreate is already registered.
        super.onCreate(savedInstanceState)

        // Apply the SDK theme to the hosting activity
        activity?.setTheme(R.style.BCUi_Theme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // A missing or wrongly typed argument yields null and falls back to the dark layout.
        val style = arguments?.getSerializable(EXTRA_STYLE) as? BCUiLoadingIndicatorStyle
        val contentView: Int = when (style) {
            BCUiLoadingIndicatorStyle.LIGHT -> R.layout.bcui_fragment_loading_light
            BCUiLoadingIndicatorStyle.DARK -> R.layout.bcui_fragment_loading_dark
            null -> R.layout.bcui_fragment_loading_dark
        }
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(contentView, container, false)
    }
}
