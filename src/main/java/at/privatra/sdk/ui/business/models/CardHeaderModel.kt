/*
 * Describes a card header with an optional card name and the scan, warning and settings buttons.
 */
package at.privatra.sdk.ui.business.models

data class CardHeaderModel(
    val cardName: String? = null,
    val showScanButton: IconState = IconState.ENABLED,
    val showWarningButton: IconState = IconState.ENABLED,
    val showSettingsButton: IconState = IconState.ENABLED
) {
    /**
     * Each button defaults to ENABLED but can be disabled or hidden.
     */
    enum class IconState {
        ENABLED, DISABLED, HIDDEN
    }
}
