/*
 * An immutable tracking event holding one contract id, fixed in the constructor and always tagged
 * with BCUiEventType.ALL. The class itself marks the case.
 */
package at.privatra.sdk.ui.business.notification;

public final class BCUiTrackingEventOnPaymentFailed extends BCUiTrackingEvent {
    private final String contractId;

    public BCUiTrackingEventOnPaymentFailed(String contractId) {
        super(BCUiEventType.ALL);
        this.contractId = contractId;
    }

    public final String getContractId() {
        return this.contractId;
    }
}
