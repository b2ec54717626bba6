/*
 * Fills one chooser row by setting the title, asking Glide to load imageUrl into the image view,
 * and hiding or showing that view depending on whether a URL exists. Tapping the row calls the
 * adapter's action with the holder's position.
 */
package at.privatra.sdk.ui.features.genericchooser

import androidx.recyclerview.widget.RecyclerView
import at.privatra.sdk.ui.business.models.GenericChooserModel
import at.privatra.sdk.ui.databinding.BcuiCellGenericChooserBinding
import at.privatra.sdk.ui.presentation.extensions.loadInto
import at.privatra.sdk.ui.presentation.extensions.setBooleanVisibility
import com.bumptech.glide.Glide

class GenericChooserCellViewHolder(private val binding: BcuiCellGenericChooserBinding) :
    RecyclerView.ViewHolder(binding.root) {

    fun bind(item: GenericChooserModel, action: (position: Int) -> Unit) {
        // adapterPosition is read when the click happens, not at bind time, so the callback gets
        // the row's current index.
        itemView.setOnClickListener { action(adapterPosition) }
        binding.title.setText(item.title)
        Glide.get(binding.root.context)
            .loadInto(item.imageUrl, binding.image)
        binding.image.setBooleanVisibility(item.imageUrl != null)
    }
}
