/*
 * Binds the bcui_view_payment_overlay_message layout, a LinearLayout with two TextViews, an
 * ImageView and a FrameLayout, to public final fields. The inflate overloads create the views and
 * call bind. bind checks the four ids in alphabetical order and returns a populated holder only
 * when all of them are found.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.privatra.sdk.ui.R;

public final class BcuiViewPaymentOverlayMessageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView footerMessage;

  /**
   * The ids headerMessage and icon also appear in bcui_view_payment_overlay_payment; this causes
   * no conflict, because bind searches only below the root it is given.
   */
  @NonNull
  public final TextView headerMessage;

  @NonNull
  public final ImageView icon;

  /**
   * Only the container itself is bound; any children inside it have no field here.
   */
  @NonNull
  public final FrameLayout loadingContainer;

  private BcuiViewPaymentOverlayMessageBinding(@NonNull LinearLayout rootView,
      @NonNull TextView footerMessage, @NonNull TextView headerMessage, @NonNull ImageView icon,
      @NonNull FrameLayout loadingContainer) {
    this.rootView = rootView;
    this.footerMessage = footerMessage;
    this.headerMessage = headerMessage;
    this.icon = icon;
    this.loadingContainer = loadingContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiViewPaymentOverlayMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiViewPaymentOverlayMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false makes the call return this layout's root instead of parent, and
    // that root is the view bind must receive.
    View root = inflater.inflate(R.layout.bcui_view_payment_overlay_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiViewPaymentOverlayMessageBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.footerMessage;
      TextView footerMessage = ViewBindings.findChildViewById(rootView, id);
      if (footerMessage == null) {
        break missingId;
      }

      id = R.id.headerMessage;
      TextView headerMessage = ViewBindings.findChildViewById(rootView, id);
      if (headerMessage == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.loadingContainer;
      FrameLayout loadingContainer = ViewBindings.findChildViewById(rootView, id);
      if (loadingContainer == null) {
        break missingId;
      }

      // The cast needs a LinearLayout root.
      return new BcuiViewPaymentOverlayMessageBinding((LinearLayout) rootView, footerMessage,
          headerMessage, icon, loadingContainer);
    }
    // If icon is missing, the two TextViews found before it are dropped, and the resource name of
    // the icon id is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
