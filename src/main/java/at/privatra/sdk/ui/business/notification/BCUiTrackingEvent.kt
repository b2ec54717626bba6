package at.privatra.sdk.ui.business.notification

/**
 * Events for the host app's tracking; each reports its own class name as action name.
 */
abstract class BCUiTrackingEvent(type: BCUiEventType) : BCUiEvent(type) {
    override val actionName: String
        get() = javaClass.simpleName
}

object BCUiTrackingEventOnLastCardDeleted : BCUiTrackingEvent(BCUiEventType.ALL)

object BCUiTrackingEventOnOnboardingStarted : BCUiTrackingEvent(BCUiEventType.ALL)

object BCUiTrackingEventOnWalletGenerated : BCUiTrackingEvent(BCUiEventType.ALL)
