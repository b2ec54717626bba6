/*
 * Shows a card menu as two scrolling lists: one for the wallet section and one for the card
 * sections. createInstance stores the card menu in the fragment arguments, and onViewCreated
 * copies it into the view model. That copy must happen before any item or visibility getter is
 * called. Each list gets its own SettingsAdapter, and taps on its rows go back to the view model's
 * onLoad.
 */
package at.privatra.sdk.ui.features.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import at.privatra.sdk.token.BCCardMenu
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.databinding.BcuiFragmentSettingsBinding
import at.privatra.sdk.ui.injection.InjectionModules
import at.privatra.sdk.ui.injection.KoinComponent
import at.privatra.sdk.ui.presentation.binding.viewLifecycleLazy
import at.privatra.sdk.ui.presentation.extensions.setDividerWithViewType
import org.koin.androidx.viewmodel.ext.android.stateViewModel
import java.util.LinkedList

internal class BCUiSettingsFragmentImpl: BCUiSettingsFragment(), KoinComponent {
    companion object {
        fun createInstance(cardMenu: BCCardMenu) : BCUiSettingsFragment  {
            val args = Bundle(1)
            // The key must match the one read back in onViewCreated.
            args.putParcelable("EXTRA_CARD_MENU", cardMenu)
            return BCUiSettingsFragmentImpl().apply {
                arguments = args
            }
        }
    }

    private var binding: BcuiFragmentSettingsBinding by viewLifecycleLazy {
        BcuiFragmentSettingsBinding.inflate(layoutInflater, null, false)
    }

    private val viewModel: BCUiSettingsViewModel by stateViewModel()

    private fun setupRecyclerView(view: RecyclerView, list: LinkedList<SettingsItem>?) {
        view.layoutManager = LinearLayoutManager(requireContext())
        // If the list is null, no adapter is attached and the list shows nothing.
        list?.let { items ->
            val adapter = SettingsAdapter(items) { title, url ->
                viewModel.onLoad(title, url)
            }
            view.adapter = adapter
        }
        view.setDividerWithViewType(0)
        ViewCompat.setNestedScrollingEnabled(view, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection is set up before super.onCreate, ahead of the first view model lookup in
        // onViewCreated.
        InjectionModules.init(requireContext())
        super.onCreate(savedInstanceState)
        activity?.setTheme(R.style.BCUi_Theme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = BcuiFragmentSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing parcel throws. With no arguments at all, cardMenu stays unset and the getters
        // below fail.
        arguments?.let { args ->
            viewModel.cardMenu = args.getParcelable("EXTRA_CARD_MENU") ?: throw Exception("Card menu not set!")
        }

        setupRecyclerView(binding.walletItems, viewModel.getWalletItems())
        // A section that is absent from the card menu hides its whole list.
        binding.walletItems.visibility = viewModel.getWalletSectionVisibility()
        setupRecyclerView(binding.cardItems, viewModel.getCardItems())
        binding.cardItems.visibility = viewModel.getCardSectionVisibility()
    }
}
