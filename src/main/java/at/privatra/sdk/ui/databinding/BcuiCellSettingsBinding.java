/*
 * Binds the bcui_cell_settings layout, a LinearLayout root, to five typed children: a
 * SwitchCompat, detail and title texts, and icon and image views. Inflating through either inflate
 * overload ends in bind, which finds each child by id once so later code reads the fields without
 * further lookups. bind stops at the first absent child and throws, so a layout edit that removes
 * or renames any of these ids fails when the cell is created rather than later.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.privatra.sdk.ui.R;

public final class BcuiCellSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SwitchCompat cellSwitch;

  @NonNull
  public final TextView detail;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final ImageView image;

  @NonNull
  public final TextView title;

  private BcuiCellSettingsBinding(@NonNull LinearLayout rootView, @NonNull SwitchCompat cellSwitch,
      @NonNull TextView detail, @NonNull ImageView icon, @NonNull ImageView image,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.cellSwitch = cellSwitch;
    this.detail = detail;
    this.icon = icon;
    this.image = image;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiCellSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiCellSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is given to the inflater only for the root's layout params; the root is added to
    // parent separately when attachToParent is true.
    View root = inflater.inflate(R.layout.bcui_cell_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiCellSettingsBinding bind(@NonNull View rootView) {
    int id;
    // Children are checked in the order cellSwitch, detail, icon, image, title; on a break, id
    // holds the one that failed, e.g. R.id.icon when icon alone is absent.
    missingId: {
      id = R.id.cellSwitch;
      SwitchCompat cellSwitch = ViewBindings.findChildViewById(rootView, id);
      if (cellSwitch == null) {
        break missingId;
      }

      id = R.id.detail;
      TextView detail = ViewBindings.findChildViewById(rootView, id);
      if (detail == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new BcuiCellSettingsBinding((LinearLayout) rootView, cellSwitch, detail, icon, image,
          title);
    }
    // getResourceName turns the numeric id into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
