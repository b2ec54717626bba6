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
import at.privatra.sdk.ui.presentation.views.button.SwipeButton;

import com.google.android.material.button.MaterialButton;

public final class BcuiViewPaymentOverlayPaymentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView amount;

  @NonNull
  public final SwipeButton confirmButton;

  @NonNull
  public final TextView headerMessage;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final FrameLayout loadingContainerOverlayPayment;

  @NonNull
  public final TextView message;

  @NonNull
  public final MaterialButton reloadButton;

  private BcuiViewPaymentOverlayPaymentBinding(@NonNull LinearLayout rootView,
      @NonNull TextView amount, @NonNull SwipeButton confirmButton, @NonNull TextView headerMessage,
      @NonNull ImageView icon, @NonNull FrameLayout loadingContainerOverlayPayment,
      @NonNull TextView message, @NonNull MaterialButton reloadButton) {
    this.rootView = rootView;
    this.amount = amount;
    this.confirmButton = confirmButton;
    this.headerMessage = headerMessage;
    this.icon = icon;
    this.loadingContainerOverlayPayment = loadingContainerOverlayPayment;
    this.message = message;
    this.reloadButton = reloadButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiViewPaymentOverlayPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiViewPaymentOverlayPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.bcui_view_payment_overlay_payment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiViewPaymentOverlayPaymentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.amount;
      TextView amount = ViewBindings.findChildViewById(rootView, id);
      if (amount == null) {
        break missingId;
      }

      id = R.id.confirmButton;
      SwipeButton confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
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

      id = R.id.loadingContainerOverlayPayment;
      FrameLayout loadingContainerOverlayPayment = ViewBindings.findChildViewById(rootView, id);
      if (loadingContainerOverlayPayment == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.reloadButton;
      MaterialButton reloadButton = ViewBindings.findChildViewById(rootView, id);
      if (reloadButton == null) {
        break missingId;
      }

      return new BcuiViewPaymentOverlayPaymentBinding((LinearLayout) rootView, amount,
          confirmButton, headerMessage, icon, loadingContainerOverlayPayment, message, reloadButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
