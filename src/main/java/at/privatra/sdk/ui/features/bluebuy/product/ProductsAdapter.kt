package at.privatra.sdk.ui.features.bluebuy.product

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import at.privatra.sdk.bluetooth.BCVendingMachineProduct
import at.privatra.sdk.ui.business.models.Currency
import at.privatra.sdk.ui.databinding.BcuiCellProductBinding

internal class ProductsAdapter(
    private var items: List<BCVendingMachineProduct>,
    private val currency: Currency,
    private val itemHeight: Int,
    private val action: (item: BCVendingMachineProduct) -> Unit,
) : RecyclerView.Adapter<ProductCellViewHolder>() {
    /**
     * Sets the update entries and refreshes the complete view
     */
    fun update(items: List<BCVendingMachineProduct>) {
        // Replaces the whole list. Without a diff, every visible row is rebound.
        this.items = items

        this.notifyDataSetChanged()
    }

    /**
     * Binds data to UI components in the row
     */
    override fun onBindViewHolder(
        holder: ProductCellViewHolder,
        position: Int,
    ) {
        // The position stays within items because getItemCount reads the same list.
        holder.bind(items[position], action)
    }

    /**
     * Initialize a new viewHolder view
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): ProductCellViewHolder {
        val binding = BcuiCellProductBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // Every cell takes the fixed height the fragment derived from the grid width, so all rows
        // match regardless of content.
        binding.root.layoutParams.height = itemHeight
        return ProductCellViewHolder(binding, currency)
    }

    /**
     * Returns the amount of items in the adapter
     */
    override fun getItemCount() = items.size
}
