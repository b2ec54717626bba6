/*
 * Hosts child fragments inside a full-height bottom sheet dialog, while a view model tracks the
 * title, the content and navigation events. createInstance stores the model in the arguments, and
 * bindViewModel passes it to the view model, shows any current content and subscribes to the
 * title, navigate-back and dismiss streams. showFragment and popBackStack keep the child back
 * stack and the view model in step, and popping from a single entry dismisses the whole sheet. All
 * subscriptions go into one CompositeDisposable that is created in onCreate and disposed in
 * onDestroy.
 */
package at.privatra.sdk.ui.features.bottomsheet

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.BottomSheetModel
import at.privatra.sdk.ui.databinding.BcuiFragmentBottomSheetBinding
import at.privatra.sdk.ui.injection.InjectionModules
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.binding.viewLifecycleLazy
import at.privatra.sdk.ui.presentation.extensions.height
import at.privatra.sdk.ui.utils.rx.subscribeMain
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.androidx.viewmodel.ext.android.stateViewModel

internal class BottomSheetFragmentImpl : BottomSheetFragment(), KoinComponent {

    private var binding: BcuiFragmentBottomSheetBinding
            by viewLifecycleLazy { BcuiFragmentBottomSheetBinding.inflate(layoutInflater, null, false) }

    private val viewModel: BottomSheetViewModel by stateViewModel()

    private lateinit var disposables: CompositeDisposable

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the injection modules are initialized before the
        // fragment's creation resolves any dependencies.
        InjectionModules.init(requireContext())
        super.onCreate(savedInstanceState)
        activity?.setTheme(R.style.BCUi_Theme)
        // setStyle has to run before onCreateDialog, because the dialog below is built with the
        // theme chosen here.
        setStyle(STYLE_NORMAL, R.style.BCUi_Theme_BottomSheetDialogStyle)
        disposables = CompositeDisposable()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // System back is routed to the view model instead of cancelling the dialog, so the view
        // model decides what back does.
        val dialog = object : BottomSheetDialog(requireContext(), theme) {
            override fun onBackPressed() {
                viewModel.onBackPressed()
            }
        }
        dialog.setCanceledOnTouchOutside(false)

        dialog.behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // On reaching the expanded state, the sheet background is replaced by a drawable
                // with the overlay style's shape. Fill, tint, elevation and stroke are copied from
                // the old drawable, so only the shape changes.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    val shapeAppearanceModel = ShapeAppearanceModel.builder(
                        context,
                        0,
                        R.style.BCUi_ShapeAppearanceOverlay_BottomSheet
                    ).build()

                    // Assumes the sheet background is a MaterialShapeDrawable; any other drawable
                    // makes this cast throw.
                    val old = bottomSheet.background as MaterialShapeDrawable
                    val new = MaterialShapeDrawable(shapeAppearanceModel)
                    new.initializeElevationOverlay(context)
                    new.fillColor = old.fillColor
                    new.tintList = old.tintList
                    new.elevation = old.elevation
                    new.strokeWidth = old.strokeWidth
                    new.strokeColor = old.strokeColor

                    ViewCompat.setBackground(bottomSheet, new)
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // Do nothing.
            }
        })

        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = BcuiFragmentBottomSheetBinding.inflate(inflater, container, false)
        // The show listener can be set here because the dialog already exists by the time
        // onCreateView runs.
        dialog?.setOnShowListener(::expandOnShow)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViewModel()
    }

    override fun onStart() {
        super.onStart()
        // design_bottom_sheet is the Material dialog's sheet container. It is stretched to full
        // height, and its peek height is set to this fragment's view height once the height
        // callback reports it, so the collapsed sheet shows the whole view.
        val bottomSheet = dialog?.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
        bottomSheet?.let {
            it.layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
            val behavior = BottomSheetBehavior.from<View>(it)
            view?.height { height ->
                behavior.peekHeight = height
                view?.requestLayout()
            }
        }
    }

    override fun onDestroy() {
        // Notifies the view model before the subscriptions are disposed.
        viewModel.onDismissed()
        disposables.dispose()
        super.onDestroy()
    }

    override fun showFragment(title: String?, content: Fragment, popExisting: Boolean) {
        // Each child is keyed by its class name. If a fragment of class A is already anywhere on
        // the stack, showing another A does nothing.
        val tag = content::class.java.name
        val containsFragment = (0 until childFragmentManager.backStackEntryCount).any { index ->
            childFragmentManager.getBackStackEntryAt(index).name == tag
        }
        if (!containsFragment) {
            // popExisting replaces the top entry: it is popped from both the child manager and the
            // view model before the new content is pushed.
            if (popExisting) {
                childFragmentManager.popBackStack()
                viewModel.popBackStack()
            }

            viewModel.update(title, content)

            // Only a fragment that already has a view gets the view model's content height; a
            // fragment not yet created is left unchanged.
            content.view?.layoutParams?.height = viewModel.contentHeight

            val transaction = childFragmentManager.beginTransaction()
            transaction.replace(R.id.content, content)
            transaction.addToBackStack(content::class.java.name)
            // Allowing state loss lets the transaction commit even after state is saved, but the
            // transaction is then not kept on restore.
            transaction.commitAllowingStateLoss()
        }
    }

    override fun popBackStack() {
        // With two or more entries, the top one is popped synchronously so that fragments.last()
        // is the child now showing. With one or zero entries, the sheet is dismissed instead.
        if (childFragmentManager.backStackEntryCount > 1) {
            childFragmentManager.popBackStackImmediate()
            viewModel.popBackStack(childFragmentManager.fragments.last())
        } else {
            dismissAllowingStateLoss()
        }
    }

    private fun bindViewModel() {
        // Without arguments, initialization is skipped; with arguments but no model, this throws.
        arguments?.let {
            val model = it.getParcelable<BottomSheetModel>(EXTRA_MODEL)
                ?: throw Exception("Bottom sheet model no set!")
            viewModel.initialize(model)
        }
        disposables.add(viewModel.title.subscribeMain(::setTitleText))
        binding.backButton.setOnClickListener(::onBackClicked)
        binding.closeButton.setOnClickListener(::onCloseClicked)
        // Shows the view model's current content; showFragment skips it if its class is already on
        // the back stack.
        viewModel.content?.let { showFragment(null, it) }
        disposables.add(viewModel.navigateBack.subscribeMain(::onNavigateBack))
        disposables.add(viewModel.dismiss.subscribeMain(::onDismiss))
        installTouchListener()
    }

    private fun expandOnShow(dialogInterface: DialogInterface) {
        (dialog as? BottomSheetDialog)?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    private fun handleContentTouch(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            // While a finger is down on the content, the parent is asked not to intercept, so the
            // sheet's drag does not take over the gesture; lifting the finger allows interception
            // again. Every event is reported as consumed.
            MotionEvent.ACTION_DOWN -> view.parent.requestDisallowInterceptTouchEvent(true)
            MotionEvent.ACTION_UP -> view.parent.requestDisallowInterceptTouchEvent(false)
        }
        view.onTouchEvent(event)
        return true
    }

    private fun onBackClicked(view: View) {
        viewModel.onBackPressed()
    }

    private fun onCloseClicked(view: View) {
        viewModel.onClosePressed()
    }

    private fun onNavigateBack(unit: Unit) {
        popBackStack()
    }

    private fun onDismiss(unit: Unit) {
        dismissAllowingStateLoss()
    }

    private fun setTitleText(text: String?) {
        binding.title.text = text
    }

    private fun installTouchListener() {
        binding.content.setOnTouchListener(::handleContentTouch)
    }

    companion object {
        private const val EXTRA_MODEL = "EXTRA_MODEL"

        fun createInstance(model: BottomSheetModel): BottomSheetFragment {
            val fragment = BottomSheetFragmentImpl()
            // Capacity 1 matches the single model entry.
            val bundle = Bundle(1)
            bundle.putParcelable(EXTRA_MODEL, model)
            fragment.arguments = bundle
            return fragment
        }
    }
}
