/*
 * Shows GenericChooserModel rows in a RecyclerView. Each cell is inflated from
 * BcuiCellGenericChooserBinding, and its holder gets the item plus the shared action callback,
 * which receives the clicked position. update replaces the whole list.
 */
package at.privatra.sdk.ui.features.genericchooser

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import at.privatra.sdk.ui.business.models.GenericChooserModel
import at.privatra.sdk.ui.databinding.BcuiCellGenericChooserBinding

/**
 * RecyclerView adapter for the generic chooser
 */

class GenericChooserAdapter(
    private var items: List<GenericChooserModel>,
    private val action: (Int) -> Unit
) : RecyclerView.Adapter<GenericChooserCellViewHolder>() {

    /**
     * No diff is computed, so notifyDataSetChanged rebinds every visible row and callers must pass
     * the complete new list.
     */
    fun update(items: List<GenericChooserModel>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: GenericChooserCellViewHolder, position: Int) =
        holder.bind(this.items[position], action)

    /**
     * attachToParent is false because RecyclerView attaches the cell view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenericChooserCellViewHolder =
        BcuiCellGenericChooserBinding.inflate(LayoutInflater.from(parent.context), parent, false).run {
            GenericChooserCellViewHolder(this)
        }

    override fun getItemCount(): Int = this.items.size
}
