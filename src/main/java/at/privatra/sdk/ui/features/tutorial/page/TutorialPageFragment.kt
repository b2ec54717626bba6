/*
 * Shows a single tutorial page. createInstance stores the page in the arguments bundle, and
 * onViewCreated reads it back through bindData into a TutorialPageViewModel. The image, texts,
 * colors and up to two buttons are then filled from that view model. Buttons do nothing on their
 * own: a tap hands the page button to the BCUiTutorialViewModel of the parent fragment, which
 * decides what the action means. So the page has to be hosted inside a parent fragment.
 */
package at.privatra.sdk.ui.features.tutorial.page

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import at.privatra.sdk.token.BCTutorialPage
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BCUiDialogModel.ActionModel
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.databinding.BcuiFragmentTutorialPageBinding
import at.privatra.sdk.ui.features.base.BCUiBaseFragment
import at.privatra.sdk.ui.features.tutorial.BCUiTutorialViewModel
import at.privatra.sdk.ui.injection.InjectionModules
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.binding.viewLifecycleLazy
import at.privatra.sdk.ui.presentation.extensions.loadInto
import at.privatra.sdk.ui.presentation.extensions.setBackgroundColorRes
import at.privatra.sdk.ui.presentation.views.button.Button
import com.bumptech.glide.Glide
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.androidx.viewmodel.ext.android.stateViewModel
import io.reactivex.rxjava3.disposables.CompositeDisposable

internal class TutorialPageFragment : BCUiBaseFragment(), KoinComponent {
    companion object {
        /**
         * Use this instead of the constructor so the page is in the arguments. Without them
         * onViewCreated skips bindData and every view model field stays null.
         */
        fun createInstance(tutorialPage: BCTutorialPage): TutorialPageFragment =
            TutorialPageFragment().apply {
                // set arguments
                arguments = Bundle(1).apply {
                    putParcelable("EXTRA_TUTORIAL_PAGE", tutorialPage)
                }
            }

        /**
         * The key must match the one written in createInstance, and a missing page throws. The
         * call runs on every view creation and overwrites the view model fields each time.
         */
        private fun bindData(bundle: Bundle, viewModel: TutorialPageViewModel) {
            val page = bundle.getParcelable<BCTutorialPage>("EXTRA_TUTORIAL_PAGE")
                ?: throw Exception("Tutorial page not set!")
            viewModel.init(page)
        }
    }
    /**
     * Because the property is lazy, requireParentFragment is only called on the first button tap,
     * by which time the fragment is attached. Every page then reaches the parent's view model and
     * feeds the same buttonPressed relay.
     */
    private val parentViewModel: BCUiTutorialViewModel by lazy {
        requireParentFragment().getViewModel<BCUiTutorialViewModel>()
    }
    private val pageViewModel by stateViewModel<TutorialPageViewModel>()
    private val settingsRepository : SettingsRepository by inject()
    /**
     * onCreateView replaces this binding with one inflated against the real container.
     */
    private var binding: BcuiFragmentTutorialPageBinding by viewLifecycleLazy {
        BcuiFragmentTutorialPageBinding.inflate(layoutInflater, null, false)
    }
    private lateinit var disposables: CompositeDisposable

    override fun onCreate(savedInstanceState: Bundle?) {
        // try to initialize
        InjectionModules.init(requireContext())
        super.onCreate(savedInstanceState)
        // Sets the theme on the hosting activity, not on this fragment alone.
        activity?.setTheme(R.style.BCUi_Theme)
        // Created here and disposed in onDestroy; reading it before onCreate throws because it is
        // lateinit.
        disposables = CompositeDisposable()
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = BcuiFragmentTutorialPageBinding.inflate(inflater, container, false)

        // With enableTransparentBackground set to true the root gets android.R.color.transparent,
        // and otherwise privatra_white.
        val transparentBackground = settingsRepository.config.enableTransparentBackground
        val backgroundColor: Int =
            if (transparentBackground) android.R.color.transparent else R.color.privatra_white
        binding.tutorialPageRootContainer.setBackgroundColorRes(backgroundColor)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initialize from arguments
        arguments?.let {
            bindData(it, pageViewModel)
        }

        // load image
        pageViewModel.imageUrl?.let {
            // This only runs when the page has an image URL; otherwise the image view keeps
            // whatever the layout gives it.
            Glide.get(requireContext()).loadInto(it, binding.image)
        }

        binding.title.text = pageViewModel.title
        binding.message.text = pageViewModel.message

        // set default title color
        binding.title.setTextColor(
            ContextCompat.getColor(requireContext(), R.color.privatra_blue)
        )
        pageViewModel.titleColor?.let {
            binding.title.setTextColor(it)
        }

        // set message color
        pageViewModel.textColor?.let {
            binding.message.setTextColor(it)
        }

        // set up the buttons
        binding.buttonContainer.removeAllViews()
        // The secondary button is added before the primary one, so it comes first in the
        // container. It uses the CANCEL style and gets no background tint.
        pageViewModel.secondaryButton?.let { button ->
            val view = Button.createInstance(
                requireContext(),
                actionModel = ActionModel(button.title, ActionModel.Type.CANCEL).also {
                    // The tap sends the page's button object unchanged, so its action and url
                    // reach the parent view model's dispatch.
                    it.action = {
                        parentViewModel.buttonPressed.accept(button)
                    }
                },
                textColor = button.fontColor
            )
            binding.buttonContainer.addView(view)
        }
        pageViewModel.primaryButton?.let { button ->
            val view = Button.createInstance(
                requireContext(),
                actionModel = ActionModel(button.title, ActionModel.Type.PRIMARY).also {
                    it.action = {
                        parentViewModel.buttonPressed.accept(button)
                    }
                },
                textColor = button.fontColor,
                backgroundTint = button.backgroundColor,
            )
            binding.buttonContainer.addView(view)
        }
    }
}
