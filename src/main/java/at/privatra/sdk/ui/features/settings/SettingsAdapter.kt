/*
 * Displays settings rows of two kinds, headers and cells, in a RecyclerView. The item's class
 * picks the view type, and the view type picks the view holder. When a cell is bound, it receives
 * its section item together with the tap callback.
 */
package at.privatra.sdk.ui.features.settings

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import at.privatra.sdk.ui.databinding.BcuiCellSettingsBinding
import at.privatra.sdk.ui.databinding.BcuiCellSettingsHeaderBinding
import java.util.LinkedList

internal class SettingsAdapter(private var items: LinkedList<SettingsItem>,
                               private val action: (title: String?, url: String?) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        const val HEADER = 0
        const val CELL = 1
    }

    override fun getItemViewType(position: Int): Int {
        // There is no else branch because every SettingsItem is either a header or a cell.
        return when(items[position]) {
            is SettingsHeaderItem -> HEADER
            is SettingsCellItem -> CELL
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            HEADER -> {
                val binding = BcuiCellSettingsHeaderBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                SettingsHeaderViewHolder(binding)
            }
            CELL -> {
                val binding = BcuiCellSettingsBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                SettingsCellViewHolder(binding)
            }
            else -> {
                // getItemViewType only returns HEADER or CELL, so any other value is rejected.
                throw Exception("Settings item view type not supported!")
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder.itemViewType) {
            HEADER -> {
                (holder as? SettingsHeaderViewHolder)?.bind(items[position] as? SettingsHeaderItem)
            }
            // The view type came from the item at this position, so the cast matches it.
            CELL -> {
                (holder as? SettingsCellViewHolder)?.bind((items[position] as SettingsCellItem).sectionItem, action)
            }
        }
    }

    /**
     * Replaces the whole list and redraws every row, with no tracking of changes per item.
     */
    fun update(items: LinkedList<SettingsItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
