/*
 * An immutable tracking event that stores one contract id, fixed at construction and always tagged
 * BCUiEventType.ALL. The class type distinguishes the case.
 */
package at.privatra.sdk.ui.business.notification;

public final class BCUiTrackingEventOnQrCodeScanned extends BCUiTrackingEvent {
    private final String contractId;

    public BCUiTrackingEventOnQrCodeScanned(String contractId) {
        super(BCUiEventType.ALL);
        this.contractId = contractId;
    }

    public final String getContractId() {
        return this.contractId;
    }
}
