/*
 * Lists the replaceable texts by area: Bluetooth-purchase errors, general, HTTP, mCommerce and
 * connectivity errors, permission denials for Bluetooth, camera and location, and PIN view
 * prompts. The location denial pair has the same names as the resources BCUiLocationProviderImpl
 * reads for its permission dialog. Renaming a constant breaks its match with the resource.
 */
package at.privatra.sdk.ui.features.provider

/**
 * Texts a host may replace through its BCUiExtendedCustomTextProvider, where the token manager
 * enables it. Each constant is named like the string resource it replaces.
 */
enum class BCUIExtendedCustomTextItem {
    bcui_blueBuy_error_noPayableAccounts_message,
    bcui_blueBuy_error_noPayableAccounts_title,
    bcui_error_bluebuy_noBluetooth_message,
    bcui_error_bluebuy_noBluetooth_title,
    bcui_error_bluebuy_noConnection_message,
    bcui_error_bluebuy_noConnection_title,
    bcui_error_bluebuy_notSupported_message,
    bcui_error_bluebuy_notSupported_title,
    bcui_error_general_title,
    bcui_error_http_message,
    bcui_error_http_title,
    bcui_error_mCommerce_message,
    bcui_error_mCommerce_title,
    bcui_error_noConnectivity_title,
    bcui_permission_bluetooth_denied_message,
    bcui_permission_bluetooth_denied_title,
    bcui_permission_bluetooth_disabled_message,
    bcui_permission_bluetooth_disabled_title,
    bcui_permission_camera_denied_message,
    bcui_permission_camera_denied_title,
    bcui_permission_location_denied_message,
    bcui_permission_location_denied_title,
    /**
     * PIN view texts: set-up, confirm and verify prompts, a mismatch error and three wrong-PIN
     * warnings.
     */
    bcui_pinview_confirmPin,
    bcui_pinview_error_pinDoesNotMatch,
    bcui_pinview_error_wrongPin,
    bcui_pinview_error_wrongPinLastTry,
    bcui_pinview_error_wrongPinSecondLastTry,
    bcui_pinview_setupPin,
    bcui_pinview_verifyPin
}
