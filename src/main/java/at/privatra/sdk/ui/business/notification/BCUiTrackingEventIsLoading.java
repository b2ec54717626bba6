/*
 * An immutable tracking event carrying one loading flag, fixed at construction and always tagged
 * with BCUiEventType.ALL.
 */
package at.privatra.sdk.ui.business.notification;

public final class BCUiTrackingEventIsLoading extends BCUiTrackingEvent {
    private final boolean loading;

    public BCUiTrackingEventIsLoading(boolean loading) {
        super(BCUiEventType.ALL);
        this.loading = loading;
    }

    public final boolean isLoading() {
        return this.loading;
    }
}
