/*
 * Binds the bcui_view_card_overlay layout, a LinearLayout with two MaterialButtons and two
 * TextViews, to public final fields. inflate builds the views and passes the root to bind. bind
 * resolves the four ids in field order and either returns a fully populated holder or throws,
 * naming the first absent id.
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

import com.google.android.material.button.MaterialButton;

public final class BcuiViewCardOverlayBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Both buttons have the MaterialButton type and differ only by id, so swapping the ids in the
   * layout would swap these fields without any error.
   */
  @NonNull
  public final MaterialButton overlayButtonPrimary;

  @NonNull
  public final MaterialButton overlayButtonSecondary;

  @NonNull
  public final TextView overlayMessage;

  @NonNull
  public final TextView overlayTitle;

  private BcuiViewCardOverlayBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton overlayButtonPrimary, @NonNull MaterialButton overlayButtonSecondary,
      @NonNull TextView overlayMessage, @NonNull TextView overlayTitle) {
    this.rootView = rootView;
    this.overlayButtonPrimary = overlayButtonPrimary;
    this.overlayButtonSecondary = overlayButtonSecondary;
    this.overlayMessage = overlayMessage;
    this.overlayTitle = overlayTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiViewCardOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    // The root of the result has no parent; the caller adds it to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiViewCardOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.bcui_view_card_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiViewCardOverlayBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run in field order; each null check breaks out of this block, leaving id set to
    // the lookup that failed.
    missingId: {
      id = R.id.overlayButtonPrimary;
      MaterialButton overlayButtonPrimary = ViewBindings.findChildViewById(rootView, id);
      if (overlayButtonPrimary == null) {
        break missingId;
      }

      id = R.id.overlayButtonSecondary;
      MaterialButton overlayButtonSecondary = ViewBindings.findChildViewById(rootView, id);
      if (overlayButtonSecondary == null) {
        break missingId;
      }

      id = R.id.overlayMessage;
      TextView overlayMessage = ViewBindings.findChildViewById(rootView, id);
      if (overlayMessage == null) {
        break missingId;
      }

      id = R.id.overlayTitle;
      TextView overlayTitle = ViewBindings.findChildViewById(rootView, id);
      if (overlayTitle == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout.
      return new BcuiViewCardOverlayBinding((LinearLayout) rootView, overlayButtonPrimary,
          overlayButtonSecondary, overlayMessage, overlayTitle);
    }
    // Example: if overlayTitle is absent and the other three views exist, three lookups succeed
    // and the message names the overlayTitle id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
