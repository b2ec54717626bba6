/*
 * Internal card-view event carrying a scrolling flag, fixed at construction and read back through
 * isScrolling.
 */
package at.privatra.sdk.ui.features.card;

import at.privatra.sdk.ui.business.notification.BCUiEventType;

public final class BCUICardViewEventOnCardContainerIsScrolling extends BCUiCardViewEvent {
  private final boolean scrolling;

  public BCUICardViewEventOnCardContainerIsScrolling(boolean scrolling) {
    super(BCUiEventType.INTERNAL);
    this.scrolling = scrolling;
  }

  public final boolean isScrolling() {
    return scrolling;
  }
}
