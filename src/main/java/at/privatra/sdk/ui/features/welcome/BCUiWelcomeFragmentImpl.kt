/*
 * Shows the SDK welcome screen: localized texts, optional brand colours and a looping intro video,
 * with a finish button that asks the view model to move to the legal or PIN view. onCreate must
 * start dependency injection before super.onCreate and before any injected member is read, then
 * wires the view model's navigation requests into the navigation service, which is disposed in
 * onDestroy. onCreateView chooses a transparent or white background from the SDK config,
 * onViewCreated fills the views, and the lifecycle callbacks start and pause the video.
 */
package at.privatra.sdk.ui.features.welcome

import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.databinding.BcuiFragmentWelcomeBinding
import at.privatra.sdk.ui.injection.InjectionModules
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.binding.viewLifecycleLazy
import at.privatra.sdk.ui.presentation.extensions.getCustomString
import at.privatra.sdk.ui.presentation.extensions.setBackgroundColorRes
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationService
import at.privatra.sdk.ui.presentation.viewservices.statusbar.StatusBarColorManager

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.stateViewModel
import org.koin.core.parameter.parametersOf
import io.reactivex.rxjava3.disposables.CompositeDisposable

@Suppress("WeakerAccess")
internal class BCUiWelcomeFragmentImpl : BCUiWelcomeFragment(), KoinComponent {

    /**
     * onCreateView replaces this with a binding inflated against the real container, which the
     * later view code then uses.
     */
    private var binding by viewLifecycleLazy { BcuiFragmentWelcomeBinding.inflate(layoutInflater, null, false) }
    private val viewModel: BCUiWelcomeViewModel by stateViewModel()
    /**
     * Resolved lazily on first use and given this fragment as its parameter, so it must not be
     * read before InjectionModules.init in onCreate.
     */
    private val navigationService: NavigationService by inject { parametersOf(this) }
    private val statusBarColorManager: StatusBarColorManager by inject { parametersOf(this) }
    private val settingsRepository: SettingsRepository by inject()

    /**
     * Set only in onCreate; onDestroy disposes it and relies on onCreate having run.
     */
    private lateinit var disposables: CompositeDisposable


    companion object {
        fun createInstance(): BCUiWelcomeFragment {
            return BCUiWelcomeFragmentImpl()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // Initialize the dependencies before anything else uses them
        InjectionModules.init(requireContext())

        super.onCreate(savedInstanceState)

        // Apply the SDK theme to the hosting activity
        activity?.setTheme(R.style.BCUi_Theme)

        disposables = CompositeDisposable()
        // First use of viewModel, so it is created here, after injection is ready.
        navigationService.subscribeViewRequest(viewModel.navigationRequest)
        // Holding the navigation service here ties its subscription to the fragment, ending it in
        // onDestroy.
        disposables.add(navigationService)

        // The status bar colour manager then gets this fragment's lifecycle events from this point
        // on.
        lifecycle.addObserver(statusBarColorManager)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = BcuiFragmentWelcomeBinding.inflate(inflater, container, false)

        // In transparent mode, set the background to transparent, else set it to white
        val backgroundColor = if (settingsRepository.config.enableTransparentBackground) {
            android.R.color.transparent
        } else {
            R.color.privatra_white
        }
        // Takes a colour resource id, not a colour value.
        binding.welcomeRootContainer.setBackgroundColorRes(backgroundColor)

        return binding.root
    }

    override fun onDestroy() {
        // Disposed before super.onDestroy, so navigation requests stop before the fragment is torn
        // down.
        disposables.dispose()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Halts the video while the screen is not in the foreground; onResume starts it again.
        binding.video.pause()
    }

    override fun onResume() {
        super.onResume()
        binding.video.start()
    }

    override fun onStart() {
        super.onStart()
        // On a fresh start both onStart and onResume call start.
        binding.video.start()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindFinishButton()

        // Default title colour; a primary colour from the view model replaces it below.
        binding.title.setTextColor(ContextCompat.getColor(requireContext(), R.color.privatra_blue))

        binding.title.text = context?.getCustomString(R.string.bcui_welcome_page_title)
        binding.messageTop.text = context?.getCustomString(R.string.bcui_welcome_page_message_top)
        binding.instructionsTitle.text = context?.getCustomString(R.string.bcui_welcome_page_instructions_title)
        binding.instructionsStep1.text = context?.getCustomString(R.string.bcui_welcome_page_instructions_step_1)
        binding.instructionsStep2.text = context?.getCustomString(R.string.bcui_welcome_page_instructions_step_2)
        binding.instructionsBottom.text = context?.getCustomString(R.string.bcui_welcome_page_instructions_bottom)
        binding.buttonFinish.text = context?.getCustomString(R.string.bcui_welcome_page_continue_button)

        // Each brand colour is optional; when it is null the layout's own colours stay.
        viewModel.welcomePagePrimaryColor?.toInt()?.also {
            val shapeDrawable = GradientDrawable().apply {
                setColor(it)
                // 12 dp becomes 36 px at a density of 3.0, truncated to an Int.
                cornerRadius = 12.dpToPx.toFloat()
            }

            binding.instructionsStep1Bubble.background = shapeDrawable
            binding.instructionsStep2Bubble.background = shapeDrawable
            binding.title.setTextColor(it)
            binding.buttonFinish.backgroundTintList = ColorStateList.valueOf(it)
        }

        viewModel.welcomePageSecondaryColor?.toInt()?.also {
            binding.instructionsStep1Bubble.setTextColor(it)
            binding.instructionsStep2Bubble.setTextColor(it)
            binding.buttonFinish.setTextColor(it)
        }

        viewModel.welcomePageVideo?.also {
            binding.video.setVideoURI(it)
        } ?: binding.video.setVideoURI(Uri.parse("android.resource://" + requireContext().packageName + "/" + R.raw.welcome))

        // Clips the video to its view's outline, so the picture follows the view's outline.
        binding.video.clipToOutline = true

        // Looping is set when the video is prepared, as the MediaPlayer is only handed over at
        // that point.
        binding.video.setOnPreparedListener { enableLooping(it) }
    }

    private fun bindFinishButton() {
        binding.buttonFinish.setOnClickListener { onFinishClick(this, it) }
    }

    private fun enableLooping(player: MediaPlayer) {
        player.isLooping = true
    }



    // region onClick

    private fun onFinishClick(fragment: BCUiWelcomeFragmentImpl, view: View?) {
        // Navigation is left to the view model, whose requests reach navigationService through the
        // subscription made in onCreate.
        fragment.viewModel.toLegalOrPinView()
    }
    // endregion

    val Int.dpToPx: Int
        get() = (this * Resources.getSystem().displayMetrics.density).toInt()
}
