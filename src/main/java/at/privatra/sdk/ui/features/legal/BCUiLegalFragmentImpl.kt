/*
 * Shows a legal notice screen with a title, link-enabled text and a continue button, taking its
 * content, colors and navigation from a view model that keeps saved state. onCreate initializes
 * injection before super.onCreate, applies the theme, connects the view model's navigation
 * requests to the navigation service and registers the status bar color manager with the
 * lifecycle. The disposable container created there is disposed in onDestroy. onCreateView
 * inflates the layout and picks a transparent or white background from settings. onViewCreated
 * fills in the texts, applies optional page colors, shows the content only once legal data is
 * present, and passes the continue click to the view model.
 */
package at.privatra.sdk.ui.features.legal

import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import at.privatra.sdk.token.BCLegal
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.databinding.BcuiFragmentLegalBinding
import at.privatra.sdk.ui.injection.InjectionModules
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.binding.viewLifecycleLazy
import at.privatra.sdk.ui.presentation.extensions.setBackgroundColorRes
import at.privatra.sdk.ui.presentation.extensions.setBooleanVisibility
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationService
import at.privatra.sdk.ui.presentation.viewservices.statusbar.StatusBarColorManager

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.stateViewModel
import org.koin.core.parameter.parametersOf
import io.reactivex.rxjava3.disposables.CompositeDisposable

internal class BCUiLegalFragmentImpl : BCUiLegalFragment(), KoinComponent {

  companion object {
    /**
     * The content and the button are visible only while the observed legal value is non-null, so a
     * null emission hides both.
     */
    private fun BCUiLegalFragmentImpl.updateVisibility(legal: BCLegal?) {
      binding.scrollViewContainer.setBooleanVisibility(legal != null)
      binding.button.setBooleanVisibility(legal != null)

    }

    /**
     * Continuing asks the view model to move on to the PIN view.
     */
    private fun BCUiLegalFragmentImpl.onContinueClicked(view: View) = viewModel.toPinView()

    fun createInstance(): BCUiLegalFragment {
      return BCUiLegalFragmentImpl()
    }
  }

  private var binding by viewLifecycleLazy { BcuiFragmentLegalBinding.inflate(layoutInflater, null, false) }
  private val viewModel by stateViewModel<BCUiLegalViewModel>()

  private val navigationService: NavigationService by inject { parametersOf(this) }
  private val statusBarColorManager: StatusBarColorManager by inject { parametersOf(this) }
  private val settingsRepository: SettingsRepository by inject()

  private lateinit var disposables: CompositeDisposable

  override fun onCreate(savedInstanceState: Bundle?) {
    // Injection must be ready before the injected services and the view model are first read later
    // in this method.
    InjectionModules.init(requireContext())
    super.onCreate(savedInstanceState)
    activity?.setTheme(R.style.BCUi_Theme)
    disposables = CompositeDisposable()
    navigationService.subscribeViewRequest(viewModel.navigationRequest)
    // Adding the navigation service to the container ties its subscription to onDestroy, which
    // disposes it.
    disposables.add(navigationService)

    lifecycle.addObserver(statusBarColorManager)
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    binding = BcuiFragmentLegalBinding.inflate(inflater, container, false)
    val currentBackgroundColor =
      if (settingsRepository.config.enableTransparentBackground) android.R.color.transparent
      else R.color.privatra_white
    return binding.legalRootContainer.setBackgroundColorRes(currentBackgroundColor).run {
      binding.root
    }
  }

  override fun onDestroy() {
    disposables.dispose()
    super.onDestroy()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    viewModel.getLegal().observe(viewLifecycleOwner) { updateVisibility(it) }
    binding.title.text = viewModel.getTitle()
    binding.text.movementMethod = LinkMovementMethod.getInstance()
    // The SPANNABLE buffer, together with LinkMovementMethod, lets links inside the text respond
    // to taps.
    binding.text.setText(viewModel.getText(), TextView.BufferType.SPANNABLE)
    binding.button.text = viewModel.getButton()

    viewModel.pagePrimaryColor?.let {
      val primaryColor = it.toInt()

      val shape =
        GradientDrawable().apply {
          setColor(primaryColor)
          cornerRadius = 12.dpToPx.toFloat()
        }
      binding.title.setTextColor(primaryColor)
      // Tinting the background recolors the button but keeps its existing shape.
      binding.button.backgroundTintList = ColorStateList.valueOf(primaryColor)
    }
    viewModel.pageSecondaryColor?.let { binding.button.setTextColor(it.toInt()) }

    binding.button.setOnClickListener { onContinueClicked(it) }
  }

  val Int.dpToPx: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()
}
