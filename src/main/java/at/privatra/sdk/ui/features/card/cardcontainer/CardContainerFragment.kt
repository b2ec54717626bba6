package at.privatra.sdk.ui.features.card.cardcontainer

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.viewpager2.widget.ViewPager2

import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.databinding.BcuiFragmentCardContainerBinding
import at.privatra.sdk.ui.features.base.BCUiBaseFragment
import at.privatra.sdk.ui.injection.InjectionModules
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.binding.viewLifecycleLazy
import at.privatra.sdk.ui.presentation.extensions.setBooleanVisibility
import at.privatra.sdk.ui.presentation.views.viewpager.ZoomOutPageTransformer
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService
import at.privatra.sdk.ui.utils.rx.subscribeMain

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import io.reactivex.rxjava3.disposables.CompositeDisposable

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.stateViewModel
import org.koin.core.parameter.parametersOf

class CardContainerFragment :
    BCUiBaseFragment(),
    KoinComponent {

    /**
     * This stays lazy so it resolves only after onCreate has run InjectionModules.init. The
     * fragment is passed as the definition parameter.
     */
    private val progressServiceLazy: Lazy<ProgressService> = inject { parametersOf(this) }

    private val viewModel: CardContainerViewModel by stateViewModel()
    /**
     * The first block detaches the mediator and drops the adapter so that a recreated view builds
     * fresh ones. The second inflates a binding with no parent.
     */
    private var binding: BcuiFragmentCardContainerBinding by viewLifecycleLazy({
        tabLayoutMediator?.detach()
        this.tabLayoutMediator = null
        binding.viewPager.adapter = null
        this.cardsAdapter = null
    }, {
        BcuiFragmentCardContainerBinding.inflate(layoutInflater, null, false)
    })

    private var tabLayoutMediator: TabLayoutMediator? = null
    private var cardsAdapter: CardsAdapter? = null

    /**
     * Disposables from rx-subscribe calls of this fragment.
     * Created in onCreate and disposed in onDestroy.
     */
    private lateinit var disposables: CompositeDisposable

    override fun onCreate(savedInstanceState: Bundle?) {
        // injection must be done before super call
        InjectionModules.init(requireContext())
        super.onCreate(savedInstanceState)
        // set theme on the hosting activity
        activity?.setTheme(R.style.BCUi_Theme)

        disposables = CompositeDisposable()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = BcuiFragmentCardContainerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroy() {
        // Subscriptions are disposed before the base class finishes its own teardown.
        disposables.dispose()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Subscriptions made for this view end with it; a recreated view subscribes again.
        disposables.clear()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initialize()
    }

    private fun initialize() {
        // Show the loading indicator until the cards are loaded, then it is hidden.
        progressServiceLazy.value.progressVisible.accept(true)
        // The pager must have its adapter before bindNavigation attaches the TabLayoutMediator,
        // because attaching without an adapter throws.
        setupCardPager()
        bindNavigation()
        disposables.add(viewModel.disableActions.subscribeMain(::applyDisableActions))
    }

    private fun bindCancelButton() {
        disposables.add(viewModel.showCancel.subscribeMain(::applyCancelVisibility))
        binding.cancelButton.setOnClickListener(::onCancelClicked)
    }

    private fun bindNavigation() {
        // Bind the tab layout to the viewpager so that the selected tab follows the current page
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            configureTab(tab, position)
        }.also {
            tabLayoutMediator = it
            it.attach()
        }

        disposables.add(viewModel.backButtonEnabled.subscribeMain(::applyBackEnabled))
        binding.backButton.setOnClickListener(::onBackClicked)

        disposables.add(viewModel.forwardButtonEnabled.subscribeMain(::applyForwardEnabled))
        binding.forwardButton.setOnClickListener(::onForwardClicked)

        // Report the scrolling state and the selected page to the view model.
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
                // Only dragging counts as scrolling. Settling and idle both report false.
                viewModel.isScrolling.accept(state == ViewPager2.SCROLL_STATE_DRAGGING)
            }

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                viewModel.onPageSelected(position, true)
            }
        })

        disposables.add(viewModel.tabLayoutVisibility.subscribeMain(::applyTabLayoutVisibility))
    }

    private fun setupCardPager() {
        // Setup the page adapter for the cards
        cardsAdapter = CardsAdapter(this)
        binding.viewPager.adapter = cardsAdapter
        binding.viewPager.setPageTransformer(ZoomOutPageTransformer())

        // Set the cards id array for the pager & the currently selected index
        disposables.add(viewModel.cardIds.distinctUntilChanged().subscribeMain(::onCardIdsChanged))
        disposables.add(viewModel.currentCardIndex.subscribeMain(::onCurrentCardIndexChanged))

        // Once the pager has been laid out, its height can be checked and limited.
        binding.viewPager.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                view: View,
                l: Int,
                t: Int,
                r: Int,
                b: Int,
                oldL: Int,
                oldT: Int,
                oldR: Int,
                oldB: Int
            ) {
                // The listener is removed first so it runs only once. Changing the height triggers
                // another layout, and each run would bind the cancel button again.
                view.removeOnLayoutChangeListener(this)

                // Limit the height of the pager to a maximum value.
                val maxHeight = activity?.resources
                    ?.getDimension(R.dimen.bcui_card_height_max)?.toInt() ?: Int.MAX_VALUE

                if (binding.viewPager.height > maxHeight) {
                    binding.viewPager.layoutParams.height = maxHeight
                }

                // Set overlaid cancel button appearance and click event
                bindCancelButton()
            }
        })
    }

    /**
     * Labels a [TabLayout] tab with its position.
     */
    private fun configureTab(tab: TabLayout.Tab, index: Int) {
        // Tabs are labelled starting at 1
        tab.text = (index + 1).toString()
    }

    private fun onCurrentCardIndexChanged(index: Int) {
        binding.viewPager.setCurrentItem(index, true)

        // Re-apply the page transformer shortly after the page change
        binding.viewPager.postDelayed(::requestPagerTransform, 50)
    }

    private fun applyTabLayoutVisibility(isVisible: Boolean) {
        // Show or hide the navigation elements.
        binding.tabLayoutContainer.setBooleanVisibility(isVisible)
        binding.backButton.setBooleanVisibility(isVisible)
        binding.forwardButton.setBooleanVisibility(isVisible)

        // The spacer is shown while the navigation elements are hidden.
        binding.indicatorInvisibleSpacer.setBooleanVisibility(!isVisible)
    }

    private fun onCardIdsChanged(ids: List<String>) {
        val adapter = cardsAdapter ?: return
        // This is read before setItems, because the new ids change the item count.
        val isInitialLoad = adapter.itemCount == 0
        adapter.setItems(ids)

        // On first load jump to the current card without animation.
        if (isInitialLoad) {
            val currentIndex: Int = viewModel.currentCardIndex.blockingFirst()
            // The initial jump is not animated, and the tab is only selected 500 ms later.
            binding.viewPager.setCurrentItem(currentIndex, false)

            // Select the matching tab after a delay.
            Handler(Looper.getMainLooper()).postDelayed({
                // The tab strip is scrolled back to the start before the tab is selected.
                binding.tabLayout.scrollX = 0
                binding.tabLayout.getTabAt(currentIndex)?.select()
            }, 500)

            // Show the list of cards once they have been loaded.
            view?.visibility = View.VISIBLE
            progressServiceLazy.value.progressVisible.accept(false)
        }
    }

    private fun applyDisableActions(disable: Boolean) {
        // Enable or disable user input on the view-pager and the tabs
        binding.viewPager.isUserInputEnabled = !disable
        // Only the clickable flag of the tab views is toggled, so they stay visible.
        binding.tabLayout.touchables?.forEach { it.isClickable = !disable }
    }

    private fun onBackClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        viewModel.onBackButtonClicked()
    }

    private fun applyBackEnabled(enabled: Boolean) {
        binding.backButton.isEnabled = enabled
    }

    private fun onCancelClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        viewModel.onCancelClicked()
    }

    private fun applyCancelVisibility(visible: Boolean) {
        binding.cancelButton.setBooleanVisibility(visible)
    }

    private fun applyForwardEnabled(enabled: Boolean) {
        binding.forwardButton.isEnabled = enabled
    }

    private fun onForwardClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        viewModel.onForwardButtonClicked()
    }

    private fun requestPagerTransform() = binding.viewPager.requestTransform()

    companion object {
        fun createInstance(): CardContainerFragment = CardContainerFragment()
    }
}
