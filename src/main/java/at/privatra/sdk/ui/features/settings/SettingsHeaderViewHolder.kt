/*
 * Fills the settings header row with the name and unique id from a SettingsHeaderItem.
 */
package at.privatra.sdk.ui.features.settings

import androidx.recyclerview.widget.RecyclerView
import at.privatra.sdk.ui.databinding.BcuiCellSettingsHeaderBinding

internal class SettingsHeaderViewHolder(private val binding: BcuiCellSettingsHeaderBinding) :
    RecyclerView.ViewHolder(binding.root) {
    /**
     * A null item sets both texts to null, which clears stale values on a recycled row.
     */
    fun bind(item: SettingsHeaderItem?) {
        binding.displayName.text = item?.displayName
        binding.uniqueId.text = item?.uniqueId
    }
}
