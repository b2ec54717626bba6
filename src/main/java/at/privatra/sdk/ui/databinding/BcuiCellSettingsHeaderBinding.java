/*
 * Binds the bcui_cell_settings_header layout, a LinearLayout root holding the displayName and
 * uniqueId texts, to typed fields. The inflate overloads create the view and end in bind. bind may
 * also receive a root inflated elsewhere, which must be a LinearLayout containing both ids, since
 * it is cast and each child is required.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.privatra.sdk.ui.R;

public final class BcuiCellSettingsHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView displayName;

  @NonNull
  public final TextView uniqueId;

  private BcuiCellSettingsHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull TextView displayName, @NonNull TextView uniqueId) {
    this.rootView = rootView;
    this.displayName = displayName;
    this.uniqueId = uniqueId;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiCellSettingsHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates the root with no parent, leaving it detached for the caller to add.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiCellSettingsHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.bcui_cell_settings_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiCellSettingsHeaderBinding bind(@NonNull View rootView) {
    int id;
    // displayName is looked up before uniqueId, so when both are missing the exception names
    // displayName.
    missingId: {
      id = R.id.displayName;
      TextView displayName = ViewBindings.findChildViewById(rootView, id);
      if (displayName == null) {
        break missingId;
      }

      id = R.id.uniqueId;
      TextView uniqueId = ViewBindings.findChildViewById(rootView, id);
      if (uniqueId == null) {
        break missingId;
      }

      return new BcuiCellSettingsHeaderBinding((LinearLayout) rootView, displayName, uniqueId);
    }
    // Reached only through a break above, so id is always a lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
