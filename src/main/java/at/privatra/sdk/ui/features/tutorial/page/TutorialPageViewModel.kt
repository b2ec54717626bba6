/*
 * Holds the display data for one tutorial page. All fields stay null until init copies them from a
 * page, and their private setters mean init is the only thing that changes them.
 */
package at.privatra.sdk.ui.features.tutorial.page

import androidx.annotation.ColorInt
import androidx.lifecycle.ViewModel
import at.privatra.sdk.token.BCTutorialPage
import at.privatra.sdk.token.BCTutorialPageButton

internal class TutorialPageViewModel : ViewModel() {
    var imageUrl: String? = null
        private set
    var title: String? = null
        private set
    var message: String? = null
        private set

    @ColorInt
    var textColor: Int? = null
        private set

    @ColorInt
    var titleColor: Int? = null
        private set
    var primaryButton: BCTutorialPageButton? = null
        private set
    var secondaryButton: BCTutorialPageButton? = null
        private set

    fun init(page: BCTutorialPage) {
        imageUrl = page.imageUrl
        title = page.title
        titleColor = page.titleColor
        // The page's fontColor becomes textColor, which the fragment applies to the message.
        textColor = page.fontColor
        message = page.message
        primaryButton = page.primaryButton
        secondaryButton = page.secondaryButton
    }
}
