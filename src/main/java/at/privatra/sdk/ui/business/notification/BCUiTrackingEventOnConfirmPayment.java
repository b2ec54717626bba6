/*
 * An immutable tracking event holding one contract id, set in the constructor and always tagged
 * with BCUiEventType.ALL. The class itself marks the case.
 */
package at.privatra.sdk.ui.business.notification;

public final class BCUiTrackingEventOnConfirmPayment extends BCUiTrackingEvent {
    private final String contractId;

    public BCUiTrackingEventOnConfirmPayment(String contractId) {
        super(BCUiEventType.ALL);
        this.contractId = contractId;
    }

    public final String getContractId() {
        return this.contractId;
    }
}
