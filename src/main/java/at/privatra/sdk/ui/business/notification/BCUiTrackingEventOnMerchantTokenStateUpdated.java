/*
 * An immutable tracking event carrying a single contract id, set once when constructed and always
 * passed BCUiEventType.ALL as its event type.
 */
package at.privatra.sdk.ui.business.notification;

public final class BCUiTrackingEventOnMerchantTokenStateUpdated extends BCUiTrackingEvent {
    private final String contractId;

    public BCUiTrackingEventOnMerchantTokenStateUpdated(String contractId) {
        super(BCUiEventType.ALL);
        this.contractId = contractId;
    }

    public final String getContractId() {
        return this.contractId;
    }
}
