package at.privatra.sdk.ui.features.provider

/**
 * Style of the loading indicator: LIGHT on dark backgrounds, DARK on light ones.
 */
enum class BCUiLoadingIndicatorStyle {
    LIGHT,
    DARK
}
