/*
 * Hosts the card screen. On create it initializes injection before super.onCreate, applies the SDK
 * theme and makes a disposable container that lives as long as the fragment. Its view inflates a
 * binding, adds a CardContainerFragment as a child only once, and binds each CardHeaderViewModel
 * emitted by the state-scoped BCUiCardViewModel into the header view. Subscriptions are cleared
 * along with the view and disposed along with the fragment.
 */
package at.privatra.sdk.ui.features.card

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.databinding.BcuiFragmentCardBinding
import at.privatra.sdk.ui.features.card.cardcontainer.CardContainerFragment
import at.privatra.sdk.ui.injection.InjectionModules
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.binding.viewLifecycleLazy
import at.privatra.sdk.ui.presentation.views.cardheader.CardHeaderViewModel
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.androidx.viewmodel.ext.android.stateViewModel

internal class BCUiCardFragmentImpl : BCUiCardFragment(), KoinComponent {

    internal companion object {
        fun createInstance(): BCUiCardFragment = BCUiCardFragmentImpl()
    }

    private val viewModel: BCUiCardViewModel by stateViewModel()

    /**
     * The initializer here inflates without a parent; onCreateView assigns its own binding,
     * inflated against the real container.
     */
    private var binding: BcuiFragmentCardBinding by viewLifecycleLazy {
        BcuiFragmentCardBinding.inflate(layoutInflater, null, false)
    }
    private lateinit var disposables: CompositeDisposable

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so injection is ready before anything the superclass's
        // onCreate does.
        InjectionModules.init(requireContext())

        super.onCreate(savedInstanceState)

        activity?.setTheme(R.style.BCUi_Theme)

        // Created in onCreate and disposed in onDestroy; onDestroyView clears the subscriptions
        // made for that view.
        disposables = CompositeDisposable()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = BcuiFragmentCardBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        // clear keeps the container usable for the next view's subscriptions, unlike the dispose
        // in onDestroy.
        disposables.clear()

        super.onDestroyView()
    }

    override fun onDestroy() {
        disposables.dispose()

        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val cardContainerFragment = CardContainerFragment.createInstance()

        // Adds the child only when the container is empty, so a restored fragment does not get a
        // duplicate card container.
        if (childFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.fragmentContainer, cardContainerFragment)
                .commitAllowingStateLoss()
        }

        // The subscription goes into disposables, so onDestroyView cuts it off and it does not
        // outlive the view.
        disposables.add(
            viewModel.getCardHeaderViewModel().subscribe(::bindCardHeader)
        )
    }

    private fun bindCardHeader(viewModel: CardHeaderViewModel) {
        binding.cardHeader.viewModel = viewModel
    }
}
