/*
 * Card state carrying the CardOverlayViewModel that drives the overlay.
 */
package at.privatra.sdk.ui.business.models

import at.privatra.sdk.ui.features.card.cardoverlay.CardOverlayViewModel

internal data class CardStateOverlay(val cardOverlayViewModel: CardOverlayViewModel) :
    CardState()
