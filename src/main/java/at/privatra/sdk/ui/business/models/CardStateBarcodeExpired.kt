package at.privatra.sdk.ui.business.models

/**
 * Stateless CardState case for an expired barcode; one shared instance, compared by identity.
 */
object CardStateBarcodeExpired : CardState()
