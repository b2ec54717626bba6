/*
 * A tracking event that carries one unchangeable contract id, set once at construction and always
 * registered under BCUiEventType.ALL.
 */
package at.privatra.sdk.ui.business.notification;

public final class BCUiTrackingEventOnPaymentSuccessful extends BCUiTrackingEvent {
    private final String contractId;

    public BCUiTrackingEventOnPaymentSuccessful(String contractId) {
        super(BCUiEventType.ALL);
        this.contractId = contractId;
    }

    public final String getContractId() {
        return this.contractId;
    }
}
