/*
 * Hosts a dialog whose icon, title, message and buttons come from a BCUiDialogModel passed as a
 * parcelable argument. createInstance stores the model in the arguments bundle. onCreate
 * initialises injection, applies the theme and wires the status-bar manager and navigation
 * service. onViewCreated then copies the model into the view model and fills the layout from it.
 * The navigation subscription is disposed with the fragment in onDestroy.
 */
package at.privatra.sdk.ui.features.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiDialogModel
import at.privatra.sdk.ui.databinding.BcuiFragmentDialogBinding
import at.privatra.sdk.ui.injection.InjectionModules
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.binding.viewLifecycleLazy
import at.privatra.sdk.ui.presentation.extensions.dpToPx
import at.privatra.sdk.ui.presentation.views.button.Button
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationService
import at.privatra.sdk.ui.presentation.viewservices.statusbar.StatusBarColorManager

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.stateViewModel
import org.koin.core.parameter.parametersOf
import io.reactivex.rxjava3.disposables.CompositeDisposable

/** Variant of DialogFragment, displaying a message with actions. */
internal class BCUiDialogFragmentImpl : BCUiDialogFragment(), KoinComponent {

    /**
     * onCreateView assigns a binding inflated against the real container, and that is the one the
     * views below read.
     */
    private var binding: BcuiFragmentDialogBinding by viewLifecycleLazy {
        BcuiFragmentDialogBinding.inflate(layoutInflater, null, false)
    }

    /**
     * The view model can outlive a view, but dialogModel is re-read from the arguments on every
     * onViewCreated.
     */
    private val viewModel: BCUiDialogViewModel by stateViewModel()

    /**
     * Both services receive this fragment as their injection parameter.
     */
    private val statusBarColorManager: StatusBarColorManager by inject { parametersOf(this) }
    private val navigationService: NavigationService by inject { parametersOf(this) }

    /**
     * Created in onCreate and disposed in onDestroy; reading it before onCreate throws.
     */
    private lateinit var disposables: CompositeDisposable

    companion object {
        private const val EXTRA_MODEL = "EXTRA_MODEL"

        fun createInstance(
            dialogModel: BCUiDialogModel
        ): BCUiDialogFragment =
            BCUiDialogFragmentImpl().apply {
                // The capacity of one matches the single model entry.
                arguments = Bundle(1).apply {
                    putParcelable(EXTRA_MODEL, dialogModel)
                }
            }

        /** Reads the dialog model from [bundle] into [viewModel]; throws if it is missing. */
        private fun bindData(bundle: Bundle, viewModel: BCUiDialogViewModel) {
            // A missing model throws here rather than leaving the lateinit dialogModel unset until
            // its first read.
            viewModel.dialogModel = bundle.getParcelable<BCUiDialogModel>(EXTRA_MODEL)
                ?: throw Exception("Dialog model no set!")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs first so the Koin modules exist when the lazily injected services are first
        // resolved below.
        InjectionModules.init(requireContext())
        super.onCreate(savedInstanceState)

        // Applies the theme to the hosting activity, not only to this fragment.
        activity?.setTheme(R.style.BCUi_Theme)
        disposables = CompositeDisposable()
        // The manager follows this fragment's lifecycle events.
        lifecycle.addObserver(statusBarColorManager)
        // The service handles the view model's navigation requests; adding it to disposables ends
        // that link in onDestroy.
        navigationService.subscribeViewRequest(viewModel.navigationRequest)
        disposables.addAll(navigationService)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = BcuiFragmentDialogBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If arguments are null, dialogModel stays unset and the getIcon call below throws.
        arguments?.let { bindData(it, viewModel) }

        binding.icon.setImageDrawable(viewModel.getIcon())
        if (viewModel.limitIconSize) {
            // Caps the icon height at 72 dp, converted to this device's pixels.
            binding.icon.maxHeight = requireContext().dpToPx(72)
        }

        binding.title.text = viewModel.getTitle()
        binding.message.text = viewModel.getMessage()
        // Adds one Button view per action in list order; an empty or null action list adds none.
        for (button in viewModel.getButtons()) {
            binding.buttonContainer.addView(
                Button.createInstance(requireContext(), button)
            )
        }
    }
}
