/*
 * Wraps the bcui_cell_product layout, a LinearLayout root with a description text and an image, in
 * a binding whose fields are filled once by bind. The inflate overloads inflate the layout and
 * pass the new root to bind. bind can also be given a root inflated elsewhere, as long as that
 * root is a LinearLayout containing both ids.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.privatra.sdk.ui.R;

public final class BcuiCellProductBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView description;

  @NonNull
  public final ImageView image;

  private BcuiCellProductBinding(@NonNull LinearLayout rootView, @NonNull TextView description,
      @NonNull ImageView image) {
    this.rootView = rootView;
    this.description = description;
    this.image = image;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiCellProductBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiCellProductBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the inflater returns the layout's own root; parent
    // still supplies layout params, and adding to it happens only when attachToParent asks.
    View root = inflater.inflate(R.layout.bcui_cell_product, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiCellProductBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run description then image, so if both are missing the exception names description.
    missingId: {
      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      return new BcuiCellProductBinding((LinearLayout) rootView, description, image);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
