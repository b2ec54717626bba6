/*
 * Shows a vending machine's products in a three-column grid and reports taps through the view
 * model. The factory puts the machine into the arguments under one key, and onViewCreated reads it
 * back and hands it to the view model. Only after that does it read products and currency, because
 * the view model's machine is lateinit. Item height is computed once the recycler view's width is
 * known, and the adapter is attached at that point; tapping a cell forwards the product to the
 * view model.
 */
package at.privatra.sdk.ui.features.bluebuy.product

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.bluebuy.VendingMachine
import at.privatra.sdk.ui.databinding.BcuiFragmentChooseProductBinding
import at.privatra.sdk.ui.injection.InjectionModules
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.binding.viewLifecycleLazy
import at.privatra.sdk.ui.presentation.extensions.dpToPx
import at.privatra.sdk.ui.presentation.extensions.setItemDecoration
import at.privatra.sdk.ui.presentation.extensions.width
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.androidx.viewmodel.ext.android.stateViewModel

internal class ChooseProductFragmentImpl :
    ChooseProductFragment(),
    KoinComponent {
    private var binding by viewLifecycleLazy {
        BcuiFragmentChooseProductBinding.inflate(layoutInflater, null, false)
    }
    private val viewModel: ChooseProductViewModel by stateViewModel()
    private lateinit var disposables: CompositeDisposable

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection is initialised before super.onCreate, ahead of any lookup of the lazily
        // resolved view model.
        InjectionModules.init(requireContext())
        super.onCreate(savedInstanceState)

        activity?.setTheme(R.style.BCUi_Theme)

        disposables = CompositeDisposable()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Assigns a binding inflated with the real container, so layout params resolve against the
        // parent.
        binding = BcuiFragmentChooseProductBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroy() {
        disposables.dispose()

        super.onDestroy()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before products and currency are read below, since both dereference the
        // lateinit machine.
        arguments?.let {
            bindData(it, viewModel)
        }

        binding.title.text = requireContext().getString(R.string.bcui_blueBuy_productchooserview_title)

        val recyclerView = binding.recyclerView
        val products = viewModel.products

        val columns = 3
        val layoutManager =
            GridLayoutManager(
                requireContext(),
                columns,
            )
        recyclerView.layoutManager = layoutManager
        recyclerView.setItemDecoration(columns, recyclerView.context.dpToPx(8), false)
        // The callback receives the measured width; e.g. width 900 px and margin 30 px give (870 /
        // 3) * 1.3 = 377 px per item.
        recyclerView.width { width ->
            val itemHeight = ((width - recyclerView.resources.getDimension(R.dimen.bcui_text_margin)) / columns * 1.3f).toInt()
            // With null products no adapter is set, so the grid stays empty.
            if (products != null) {
                recyclerView.adapter =
                    ProductsAdapter(
                        products,
                        viewModel.currency,
                        itemHeight,
                    ) { item ->
                        viewModel.onSelected(item)
                    }
            }
        }
    }

    companion object {
        private fun bindData(
            bundle: Bundle,
            viewModel: ChooseProductViewModel,
        ) {
            // A missing machine argument throws, so the fragment must be created through
            // createInstance or given arguments with the same key.
            val machine = bundle.getParcelable<VendingMachine>("EXTRA_MACHINE")
                ?: throw Exception("Vending machine menu not set!")
            viewModel.initialize(machine)
        }

        fun createInstance(machine: VendingMachine): ChooseProductFragment =
            ChooseProductFragmentImpl().apply {
                arguments = Bundle(1).apply { putParcelable("EXTRA_MACHINE", machine) }
            }
    }
}
