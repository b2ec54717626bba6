/*
 * Shows a barcode camera preview with flash, Bluetooth and cancel buttons, and forwards button
 * presses to the relays of BCUiScanViewModel. Dependencies come from Koin, which onCreate
 * initialises before anything is injected. The preview is paused and resumed both by the
 * fragment's own onPause and onResume and by the view model's onPause and onResume relays, through
 * the same two helpers. Every preview action depends on the view model reporting camera
 * permission. That value is only known after setupViews hands the permission service to the view
 * model.
 */
package at.privatra.sdk.ui.features.scan

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.databinding.BcuiFragmentScanBinding
import at.privatra.sdk.ui.injection.InjectionModules
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.binding.viewLifecycleLazy
import at.privatra.sdk.ui.presentation.viewservices.permission.PermissionService
import at.privatra.sdk.ui.presentation.viewservices.statusbar.StatusBarColorManager
import at.privatra.sdk.ui.utils.rx.subscribeMain

import io.reactivex.rxjava3.disposables.CompositeDisposable

import org.koin.androidx.viewmodel.ext.android.stateViewModel
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class BCUiScanFragmentImpl : BCUiScanFragment(), KoinComponent {

    companion object {
        fun createInstance(): BCUiScanFragment = BCUiScanFragmentImpl()
    }

    /**
     * The lazy initializer inflates with no parent, but onCreateView assigns a binding inflated
     * against the container, and that binding's root is the view returned.
     */
    private var binding: BcuiFragmentScanBinding by viewLifecycleLazy { BcuiFragmentScanBinding.inflate(layoutInflater, null, false) }
    private val viewModel: BCUiScanViewModel by stateViewModel()
    /**
     * Both services receive this fragment as their injection parameter.
     */
    private val permissionService: PermissionService by inject { parametersOf(this) }
    private val statusBarColorManager: StatusBarColorManager by inject { parametersOf(this) }

    /**
     * Created in onCreate and disposed in onDestroy. Subscriptions added in setupViews are
     * cleared in onDestroyView, so they stay active only while the view exists.
     */
    private lateinit var disposables: CompositeDisposable

    override fun onCreate(savedInstanceState: Bundle?) {
        // Ensure we have dependency injection available before calling super.
        InjectionModules.init(requireContext())
        super.onCreate(savedInstanceState)

        // Skipped silently when the fragment has no activity.
        activity?.setTheme(R.style.BCUi_Theme)

        disposables = CompositeDisposable()
        // Registering here lets the status bar manager follow the fragment's lifecycle from
        // creation onward.
        lifecycle.addObserver(statusBarColorManager)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = BcuiFragmentScanBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        // Clear rather than dispose keeps the composite usable, so setupViews can add new
        // subscriptions when the view is created again.
        disposables.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // The same helper runs when the view model emits onPause, so a pause can arrive from
        // either source.
        pauseScanning()
    }

    override fun onResume() {
        super.onResume()
        resumeScanning()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    /**
     * Set up UI and corresponding view model bindings.
     */
    private fun setupViews() {
        // Setting this makes the view model read camera permission now. It must come before the
        // permissionsGranted check below; otherwise that check sees no value and treats it as
        // false.
        viewModel.permissionService = permissionService

        // Torch button
        binding.flashButtonGroup.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (checkedId == binding.flashButton.id) {
                // Only the flash button's checked state matters. Unchecking it, including through
                // clearChecked in pauseScanning, turns the torch off.
                if (isChecked) binding.preview.setTorchOn()
                else binding.preview.setTorchOff()
            }
        }

        // Bluetooth and cancel buttons
        binding.bluetoothButton.setOnClickListener { viewModel.bluetoothPressed.accept(Unit) }
        binding.cancelButton.setOnClickListener { viewModel.cancelPressed.accept(Unit) }

        // Barcode preview
        with(binding.preview) {
            // The preview reads its settings from an Intent built here: an empty prompt message
            // and the given integer scan type.
            initializeFromIntent(Intent().apply {
                putExtra("PROMPT_MESSAGE", "")
                putExtra("SCAN_TYPE", 2)
            })
            // The view finder overlay is hidden, so only the camera image shows.
            viewFinder.visibility = View.INVISIBLE
            // Without camera permission, decoding is never started for this view, and the pause
            // and resume helpers leave the preview untouched.
            if (viewModel.permissionsGranted) decodeSingle(viewModel.scanCallback)
        }

        // Receive lifecycle events from view model
        disposables.add(viewModel.onPause.subscribeMain { pauseScanning() })
        disposables.add(viewModel.onResume.subscribeMain { resumeScanning() })
    }

    /**
     * Pause scanning preview
     */
    private fun pauseScanning() {
        if (viewModel.permissionsGranted) {
            // Unchecking the flash button and forcing the torch off keeps the torch from staying
            // lit while the preview is paused and hidden.
            binding.flashButtonGroup.clearChecked()
            binding.preview.setTorchOff()
            binding.preview.pause()
            binding.preview.visibility = View.INVISIBLE
        }
    }

    /**
     * Resume scanning preview
     */
    private fun resumeScanning() {
        if (viewModel.permissionsGranted) {
            // The preview becomes visible again only after resume, undoing the hiding done in
            // pauseScanning.
            binding.preview.resume()
            binding.preview.visibility = View.VISIBLE
        }
    }
}
