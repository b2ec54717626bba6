/*
 * Internal chooser event carrying the selected index, set once at construction; any int is stored
 * as given.
 */
package at.privatra.sdk.ui.features.genericchooser;

import at.privatra.sdk.ui.business.notification.BCUiEventType;

public final class GenericChooserViewEventOnSelected extends GenericChooserViewEvent {
  private final int index;

  public GenericChooserViewEventOnSelected(int index) {
    super(BCUiEventType.INTERNAL);
    this.index = index;
  }

  public final int getIndex() {
    return index;
  }
}
