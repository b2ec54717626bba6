package at.privatra.sdk.ui.business.models

/**
 * Languages of the custom texts; EN is the fallback.
 */
enum class BCUiLanguage {
    DE, EN
}
