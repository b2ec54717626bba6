/*
 * Tells DiffUtil how two PagerItem lists differ. Items are the same when their ids are equal, and
 * unchanged when equals holds; DiffUtil asks the second question only for pairs that pass the
 * first.
 */
package at.privatra.sdk.ui.features.card.cardcontainer

import androidx.recyclerview.widget.DiffUtil

internal class PagerDiffUtil(
    private val oldList: List<PagerItem>,
    private val newList: List<PagerItem>
) : DiffUtil.Callback() {

    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        oldList[oldItemPosition].id == newList[newItemPosition].id

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        oldList[oldItemPosition] == newList[newItemPosition]
}
