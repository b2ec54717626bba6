/*
 * Shows a full-screen dialog whose content is a loading fragment supplied by the loading view
 * provider in ProviderRepository. The style it requests depends on dark mode: LIGHT in dark mode,
 * DARK otherwise. If no provider is configured, creating the view throws.
 */
package at.privatra.sdk.ui.presentation.views.progress

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import androidx.fragment.app.DialogFragment
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.features.provider.BCUiLoadingIndicatorStyle
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.extensions.isDarkMode
import org.koin.android.ext.android.inject

internal class ProgressDialog : DialogFragment(), KoinComponent {

    private val providerRepository: ProviderRepository by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NORMAL, R.style.BCUi_Theme_FullScreenDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.bcui_dialog, container, false).also {

            // Dark mode asks the provider for the LIGHT indicator, and light mode asks for DARK.
            val style = if (context?.isDarkMode == true) BCUiLoadingIndicatorStyle.LIGHT else BCUiLoadingIndicatorStyle.DARK
            // A null anywhere in this chain throws a plain Exception from onCreateView.
            val fragment =
                providerRepository.loadingViewProvider?.getLoadingView(style)
                    ?: throw Exception("Loading view provider provider not set!")

            if (!fragment.isAdded) {
                with(childFragmentManager.beginTransaction())
                {
                    // Replace, rather than add, removes anything already in loadingContainer
                    // before putting the fragment there.
                    replace(R.id.loadingContainer, fragment)
                    commitAllowingStateLoss()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // Set in onStart, once the dialog window exists, so the dialog fills the screen.
        dialog?.window?.setLayout(MATCH_PARENT, MATCH_PARENT)
    }

    companion object {
        fun createInstance() = ProgressDialog()
    }
}
