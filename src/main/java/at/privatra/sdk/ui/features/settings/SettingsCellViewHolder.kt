/*
 * Binds one settings menu entry to a reusable row and chooses its click behaviour, visible
 * trailing control and colours from the entry's item type. View holders are recycled, so each call
 * to bind resets the click listener, the visibility of the icon and switch, the clickable flag and
 * the tints rather than relying on earlier state. URL rows report their title and URL through the
 * action callback. Toggle and custom-action rows run the item's customActionBlock.
 */
package at.privatra.sdk.ui.features.settings

import android.content.res.ColorStateList
import android.net.Uri
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import at.privatra.sdk.token.BCCardMenuItemType
import at.privatra.sdk.token.BCCardMenuSectionItem
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.databinding.BcuiCellSettingsBinding
import at.privatra.sdk.ui.presentation.extensions.loadInto
import com.bumptech.glide.Glide

internal class SettingsCellViewHolder(private val binding: BcuiCellSettingsBinding) :
    RecyclerView.ViewHolder(binding.root) {
    fun bind(item: BCCardMenuSectionItem, action: (title: String?, url: String?) -> Unit) {
        itemView.setOnClickListener {
            when (item.itemType) {
                BCCardMenuItemType.URL ->
                    action(item.displayTitle, item.menuItemUrl)

                // The click only flips the switch; the checked-change listener set further down
                // then runs customActionBlock, so a toggle's action goes through a single path.
                BCCardMenuItemType.TOGGLE ->
                    binding.cellSwitch.toggle()

                BCCardMenuItemType.CUSTOM_ACTION,
                BCCardMenuItemType.CUSTOM_ACTION_WARNING,
                ->
                    item.customActionBlock?.invoke()

                else -> {
                }
            }
        }

        binding.title.text = item.displayTitle
        binding.detail.text = item.displayMessage
        if (item.iconUrl?.startsWith("android.resource://") == true) {
            Glide.get(binding.root.context).loadInto(
                Uri.parse(item.iconUrl),
                binding.image,
            )
        } else {
            Glide.get(binding.root.context).loadInto(item.iconUrl, binding.image)
        }

        when (item.itemType) {
            BCCardMenuItemType.URL ->
                with(binding) {
                    icon.visibility = View.VISIBLE
                    cellSwitch.visibility = View.INVISIBLE
                }

            BCCardMenuItemType.INFO ->
                with(binding) {
                    icon.visibility = View.INVISIBLE
                    cellSwitch.visibility = View.INVISIBLE
                }

            BCCardMenuItemType.CUSTOM_ACTION,
            BCCardMenuItemType.CUSTOM_ACTION_WARNING,
            ->
                with(binding) {
                    icon.visibility = View.VISIBLE
                    cellSwitch.visibility = View.INVISIBLE
                }

            BCCardMenuItemType.TOGGLE ->
                with(binding) {
                    icon.visibility = View.INVISIBLE
                    cellSwitch.visibility = View.VISIBLE
                    // The listener is removed before isChecked is restored so that setting the
                    // state on rebind does not fire customActionBlock, whether it was left by this
                    // item or by a previously bound one.
                    cellSwitch.setOnCheckedChangeListener(null)
                    cellSwitch.isChecked = item.toggleEnabled
                    cellSwitch.setOnCheckedChangeListener { _, _ ->
                        item.customActionBlock?.invoke()
                    }
                }
        }

        // The defaults are a blue tint and grey title text; only CUSTOM_ACTION_WARNING changes
        // both, to light red.
        var tint = ContextCompat.getColor(itemView.context, R.color.privatra_blue)
        var textColor = ContextCompat.getColor(itemView.context, R.color.privatra_grey)
        // The flag is reset to true first because a recycled row that last showed an INFO item
        // would otherwise stay unclickable.
        itemView.isClickable = true
        when (item.itemType) {
            BCCardMenuItemType.INFO -> {
                itemView.isClickable = false
            }

            BCCardMenuItemType.CUSTOM_ACTION_WARNING -> {
                textColor = ContextCompat.getColor(itemView.context, R.color.privatra_light_red)
                tint = textColor
            }

            else -> {
            }
        }
        binding.title.setTextColor(textColor)
        ImageViewCompat.setImageTintList(
            binding.icon,
            ColorStateList.valueOf(tint),
        )
        ImageViewCompat.setImageTintList(
            binding.image,
            ColorStateList.valueOf(tint),
        )
    }
}
