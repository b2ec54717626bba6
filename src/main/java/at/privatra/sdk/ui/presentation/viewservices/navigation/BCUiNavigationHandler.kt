package at.privatra.sdk.ui.presentation.viewservices.navigation

import at.privatra.sdk.ui.features.base.BCUiBaseFragment

/**
 * Base fragment for navigation, presented either in [Mode.CONTAINER] or in [Mode.OVERLAY] mode.
 */
abstract class BCUiNavigationHandler : BCUiBaseFragment() {

    /**
     * CONTAINER is the default. Subclasses may override mode.
     */
    enum class Mode {

        CONTAINER,
        OVERLAY
    }

    /**
     * Current mode of the NavigationHandler
     */
    open var mode: Mode = Mode.CONTAINER
}
