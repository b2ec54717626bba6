/*
 * Screen showing a titled list of GenericChooserModel rows, where tapping a row sends its index to
 * GenericChooserViewModel.onSelected. createInstance stores the title and list in the arguments
 * Bundle. bindContent copies them into the view model each time the view is created, and the view
 * model's items relay then drives the RecyclerView. While the list is empty, a loading fragment
 * from ProviderRepository fills loadingContainer instead. Subscriptions go into disposables, which
 * is created in onCreate, cleared in onDestroyView and disposed in onDestroy.
 */
package at.privatra.sdk.ui.features.genericchooser

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.models.GenericChooserModel
import at.privatra.sdk.ui.business.provider.ProviderRepository
import at.privatra.sdk.ui.databinding.BcuiFragmentGenericChooserBinding
import at.privatra.sdk.ui.features.provider.BCUiLoadingIndicatorStyle
import at.privatra.sdk.ui.injection.InjectionModules
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.binding.viewLifecycleLazy
import at.privatra.sdk.ui.presentation.extensions.isDarkMode
import at.privatra.sdk.ui.presentation.extensions.setBooleanVisibility
import at.privatra.sdk.ui.presentation.extensions.setDivider
import at.privatra.sdk.ui.utils.rx.subscribeMain
import org.koin.androidx.viewmodel.ext.android.stateViewModel
import org.koin.core.component.inject
import io.reactivex.rxjava3.disposables.CompositeDisposable

internal class GenericChooserFragmentImpl : GenericChooserFragment(), KoinComponent {

    private var binding: BcuiFragmentGenericChooserBinding by viewLifecycleLazy {
        BcuiFragmentGenericChooserBinding.inflate(layoutInflater, null, false)
    }
    private val viewModel: GenericChooserViewModel by stateViewModel()
    /**
     * inject returns a Lazy, so the repository is resolved only at the first .value in
     * onCreateView.
     */
    private val providerRepositoryLazy = inject<ProviderRepository>()
    private lateinit var disposables: CompositeDisposable

    override fun update(list: List<GenericChooserModel>?) {
        viewModel.update(list)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val context = this.requireContext()
        // Runs before super.onCreate, and so before any injected value such as viewModel or the
        // repository is first read.
        InjectionModules.init(context)
        super.onCreate(savedInstanceState)
        activity?.setTheme(R.style.BCUi_Theme)
        disposables = CompositeDisposable()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = BcuiFragmentGenericChooserBinding.inflate(inflater, container, false)

        // The loading indicator contrasts with the theme: dark mode gives LIGHT, while light mode
        // or a missing context gives DARK.
        val styleProvider = context?.isDarkMode?.let { isDarkMode ->
            if (isDarkMode) { BCUiLoadingIndicatorStyle.LIGHT } else { BCUiLoadingIndicatorStyle.DARK }
        } ?: BCUiLoadingIndicatorStyle.DARK
        // Throws if no loading view provider is registered in ProviderRepository, so one must be
        // set before this screen is shown.
        val fragment =
            providerRepositoryLazy.value.loadingViewProvider?.getLoadingView(styleProvider)
                ?: throw Exception("Loading view provider provider not set!")
        // Only a loading fragment that is not yet added is placed into loadingContainer.
        // commitAllowingStateLoss does not throw if the state was already saved.
        if (!fragment.isAdded) {
            childFragmentManager.beginTransaction().run {
                replace(R.id.loadingContainer, fragment)
                commitAllowingStateLoss()
            }
        }

        return binding.root
    }

    override fun onDestroyView() {
        // clear keeps the CompositeDisposable usable, so a recreated view can subscribe again.
        // dispose in onDestroy ends it for good.
        disposables.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindContent()
    }

    private fun bindContent() {
        // Arguments are re-read on every view creation. After a recreation, the relay again holds
        // the argument list, replacing any list passed to update before.
        arguments?.apply {
            viewModel.title = getString(EXTRA_TITLE)
            viewModel.update(getParcelableArrayList<GenericChooserModel>(EXTRA_MODEL)?.toList())
        }
        binding.title.text = viewModel.title
        // The subscription lives in disposables, which onDestroyView releases.
        disposables.add(
            viewModel.items.subscribeMain { list ->
                with(binding.recyclerView) {
                    layoutManager = LinearLayoutManager(requireContext())
                    list?.let {
                        // Each emission builds a fresh adapter instead of calling
                        // GenericChooserAdapter.update, and its action forwards the clicked
                        // position to onSelected.
                        adapter = GenericChooserAdapter(it, action = {
                            viewModel.onSelected(it)
                        })
                    }
                    setDivider(resources.getDimension(R.dimen.bcui_margin).toInt())
                }
                // An empty list, which is also the relay's initial value, hides the list and shows
                // loading. For example, a 3-item list shows the list and hides loading.
                binding.recyclerView.setBooleanVisibility(list.isNotEmpty())
                binding.loadingContainer.setBooleanVisibility(list.isEmpty())
            }
        )
    }

    companion object {
        private const val EXTRA_TITLE = "EXTRA_TITLE"
        private const val EXTRA_MODEL = "EXTRA_MODEL"

        fun createInstance(title: String, list: List<GenericChooserModel>?): GenericChooserFragment =
            GenericChooserFragmentImpl().apply {
                // The Bundle is sized for two keys. A null list stores no array, so bindContent
                // later reads null, the view model falls back to an empty list, and the loading
                // view stays visible.
                arguments = Bundle(2).apply {
                    putString(EXTRA_TITLE, title)
                    putParcelableArrayList(EXTRA_MODEL, list?.let { ArrayList(it.toMutableList()) })
                }
            }
    }
}
