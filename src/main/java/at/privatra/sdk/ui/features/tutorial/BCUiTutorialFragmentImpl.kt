/*
 * Shows a tutorial as a ViewPager2 of TutorialPageFragment pages with a TabLayout of coloured
 * dots. In onViewCreated the tutorial is read from the fragment arguments into a state view model,
 * and the pager and tabs are built from it. The view model's restart and nextPage streams move the
 * pager, and a "next" on the last page also calls skip. View-bound objects are released when the
 * view is torn down, while the CompositeDisposable is created in onCreate and disposed only in
 * onDestroy.
 */
package at.privatra.sdk.ui.features.tutorial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import at.privatra.sdk.token.BCTutorial
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.databinding.BcuiFragmentTutorialBinding
import at.privatra.sdk.ui.features.tutorial.page.TutorialPageFragment
import at.privatra.sdk.ui.injection.InjectionModules
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.binding.viewLifecycleLazy
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.koin.androidx.viewmodel.ext.android.stateViewModel

internal class BCUiTutorialFragmentImpl : BCUiTutorialFragment(), KoinComponent {

    /**
     * Pages and colours are copied into this view model again each time a view is created.
     */
    private val viewModel: BCUiTutorialViewModel by stateViewModel<BCUiTutorialViewModel>()

    /**
     * The destroy callback detaches the mediator, adapter and tab listener, which all reference
     * views. It uses clear rather than dispose so that the same composite can accept subscriptions
     * from the next view.
     */
    private var binding: BcuiFragmentTutorialBinding by viewLifecycleLazy(
        onDestroyCallback = {
            tabMediator?.detach()
            tabMediator = null
            binding.viewPager.adapter = null
            pageAdapter = null
            tabSelectedListener?.let { binding.tabLayout.removeOnTabSelectedListener(it) }
            tabSelectedListener = null
            disposables.clear()
        },
        { BcuiFragmentTutorialBinding.inflate(layoutInflater, null, false) },
    )
    private lateinit var disposables: CompositeDisposable

    private var pageAdapter: FragmentStateAdapter? = null
    private var tabMediator: TabLayoutMediator? = null
    private var tabSelectedListener: TabLayout.OnTabSelectedListener? = null

    companion object {
        /**
         * Create an instance with the passed parameter configuration.
         *
         * @param tutorial Tutorial to display.
         * */
        fun createInstance(tutorial: BCTutorial): BCUiTutorialFragment {
            val fragment = BCUiTutorialFragmentImpl()

            val args = Bundle(1)
            args.putParcelable("EXTRA_TUTORIAL", tutorial)
            fragment.arguments = args

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and before the lazy viewModel is first read in onViewCreated.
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
        binding = BcuiFragmentTutorialBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Arguments without a tutorial raise an exception; null arguments skip this block
        // entirely.
        arguments?.let { args ->
            args.getParcelable<BCTutorial>("EXTRA_TUTORIAL")?.let {
                viewModel.pages = it.pages
                viewModel.paginationPrimaryColor = it.paginationPrimaryColor
                viewModel.paginationSecondaryColor = it.paginationSecondaryColor
            } ?: throw Exception("Tutorial not set!")
        }

        // The adapter must be set first because TabLayoutMediator.attach requires the ViewPager2
        // to already have one.
        setupViewPager()
        setupTabLayout()
    }

    private fun setupViewPager() {
        pageAdapter =
            object : FragmentStateAdapter(childFragmentManager, viewLifecycleOwner.lifecycle) {
                override fun createFragment(position: Int): Fragment =
                    TutorialPageFragment.createInstance((viewModel.pages!![position]))

                override fun getItemCount(): Int = viewModel.pages!!.size
            }
        binding.viewPager.adapter = pageAdapter

        // Restart maps to index 0 and next maps to current + 1. For example, with 3 pages on index
        // 2, next calls skip() and emits 3, which ViewPager2 clamps to index 2.
        disposables.add(
            Observable.merge(
                /* To start page */
                viewModel.restart.map { 0 },
                /* To page next on "next" event */
                viewModel.nextPage.map {
                    /* Make sure we call Skip on "next" when we are on last page */
                    if (binding.viewPager.currentItem >= viewModel.pages!!.size - 1) {
                        viewModel.skip()
                    }
                    binding.viewPager.currentItem + 1
                },
            ).subscribe {
                /* Scroll to the page events emitted */
                binding.viewPager.setCurrentItem(it)
            },
        )
    }

    private fun setupTabLayout() {
        binding.tabLayout.isEnabled = false

        // Tutorial colors take precedence; the privatra colors apply only when a tutorial color is
        // null.
        val primaryColor =
            viewModel.paginationPrimaryColor
                ?: ContextCompat.getColor(requireContext(), R.color.privatra_blue)
        val secondaryColor =
            viewModel.paginationSecondaryColor
                ?: ContextCompat.getColor(requireContext(), R.color.privatra_light_blue)

        // The first tab gets the primary colour and all others the secondary colour, matching the
        // initial selection of index 0.
        fun styleTab(tab: TabLayout.Tab, index: Int) {
            val tabIcon = ContextCompat.getDrawable(requireContext(), R.drawable.bcui_shape_viewpager_dot)
            if (index == 0) {
                tabIcon?.colorFilter =
                    BlendModeColorFilterCompat
                        .createBlendModeColorFilterCompat(primaryColor, BlendModeCompat.SRC_ATOP)
            } else {
                tabIcon?.colorFilter =
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                        secondaryColor,
                        BlendModeCompat.SRC_ATOP,
                    )
            }
            tab.icon = tabIcon
        }

        tabMediator =
            TabLayoutMediator(
                binding.tabLayout,
                binding.viewPager,
            ) { tab, index ->
                styleTab(tab, index)
            }.also { it.attach() }

        // Each selection repaints every dot. For example, with 4 tabs, selecting index 2 colours
        // that tab primary and tabs 0, 1 and 3 secondary.
        tabSelectedListener =
            object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    for (i in 0 until binding.tabLayout.tabCount) {
                        val icon = binding.tabLayout.getTabAt(i)?.icon
                        if (binding.tabLayout.getTabAt(i)?.isSelected == true) {
                            icon?.colorFilter =
                                BlendModeColorFilterCompat
                                    .createBlendModeColorFilterCompat(
                                        primaryColor,
                                        BlendModeCompat.SRC_ATOP,
                                    )
                        } else {
                            icon?.colorFilter =
                                BlendModeColorFilterCompat
                                    .createBlendModeColorFilterCompat(
                                        secondaryColor,
                                        BlendModeCompat.SRC_ATOP,
                                    )
                        }
                    }
                }

                // These callbacks are left empty because onTabSelected already repaints every tab.
                override fun onTabUnselected(tab: TabLayout.Tab?) {}

                override fun onTabReselected(tab: TabLayout.Tab?) {}
            }
        binding.tabLayout.addOnTabSelectedListener(tabSelectedListener!!)
    }
}
