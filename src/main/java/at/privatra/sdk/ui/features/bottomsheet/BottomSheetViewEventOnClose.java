/*
 * Internal bottom-sheet event signalling a close; it carries the tag given at construction, which
 * getTag returns unchanged.
 */
package at.privatra.sdk.ui.features.bottomsheet;

import at.privatra.sdk.ui.business.notification.BCUiEventType;

public final class BottomSheetViewEventOnClose extends BottomSheetViewEvent {
  private final String tag;

  public BottomSheetViewEventOnClose(String tag) {
    super(BCUiEventType.INTERNAL);
    this.tag = tag;
  }

  public final String getTag() {
    return this.tag;
  }
}
