/*
 * Holds the chooser title and its current list in a BehaviorRelay that starts empty and replays
 * the latest list to each new subscriber. onSelected posts the tapped index to
 * NotificationRepository as a GenericChooserViewEventOnSelected.
 */
package at.privatra.sdk.ui.features.genericchooser

import androidx.lifecycle.ViewModel
import at.privatra.sdk.ui.business.models.GenericChooserModel
import at.privatra.sdk.ui.business.notification.NotificationRepository
import com.jakewharton.rxrelay3.BehaviorRelay

internal class GenericChooserViewModel(private val notificationRepository: NotificationRepository) :
    ViewModel() {

    var title: String? = null
    val items: BehaviorRelay<List<GenericChooserModel>> = BehaviorRelay.createDefault(emptyList<GenericChooserModel>())

    fun onSelected(index: Int) {
        notificationRepository.post(GenericChooserViewEventOnSelected(index))
    }

    fun update(list: List<GenericChooserModel>?) {
        // A null list becomes an empty one, so subscribers never receive null.
        items.accept(list ?: emptyList())
    }
}
