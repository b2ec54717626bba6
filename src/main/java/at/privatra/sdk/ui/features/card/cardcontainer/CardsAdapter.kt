/*
 * Feeds card ids to a ViewPager2 fragment adapter and gives each one a stable numeric id. Existing
 * fragments can then be matched across list changes. setItems keeps the PagerItem for any value
 * already present and takes a new id from the counter otherwise. It then diffs old against new and
 * swaps the list before dispatching updates. containsItem and getItemId answer from these ids.
 */
package at.privatra.sdk.ui.features.card.cardcontainer

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DiffUtil
import androidx.viewpager2.adapter.FragmentStateAdapter
import at.privatra.sdk.ui.features.card.cardcell.CardCellFragment

/**
 * Adapter for list of card fragments
 */
internal class CardsAdapter(
    fragment: Fragment
) : FragmentStateAdapter(fragment) {

    private val items = ArrayList<PagerItem>()
    private var nextId = 0

    override fun containsItem(itemId: Long) = items.any { it.id.toLong() == itemId }

    fun setItems(newItems: List<String>) {
        val pagerList = newItems.map { value ->
            items.firstOrNull { it.value == value } ?: PagerItem(nextId++, value)
        }
        val result = DiffUtil.calculateDiff(PagerDiffUtil(items, pagerList))
        // The list is replaced only after calculateDiff has run, because the old list passed to
        // PagerDiffUtil is this same items object.
        items.apply {
            clear()
            addAll(pagerList)
        }

        result.dispatchUpdatesTo(this)
    }

    override fun createFragment(i: Int) =
        CardCellFragment.createInstance(items[i].value)

    override fun getItemCount() = items.size

    override fun getItemId(i: Int) = items[i].id.toLong()
}
