/*
 * A tracking event that stores one contract id, fixed at construction. The superclass always
 * receives BCUiEventType.ALL. The class alone distinguishes the case.
 */
package at.privatra.sdk.ui.business.notification;

public final class BCUiTrackingEventOnOnboardingCompleted extends BCUiTrackingEvent {
    private final String contractId;

    public BCUiTrackingEventOnOnboardingCompleted(String contractId) {
        super(BCUiEventType.ALL);
        this.contractId = contractId;
    }

    public final String getContractId() {
        return this.contractId;
    }
}
