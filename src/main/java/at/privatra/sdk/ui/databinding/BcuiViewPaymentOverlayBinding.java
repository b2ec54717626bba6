/*
 * Binds the bcui_view_payment_overlay layout, a FrameLayout holding one PaymentOverlayMessageView
 * and one PaymentOverlayPaymentView, to public fields. inflate creates the tree and passes the
 * root to bind. bind looks up the message view before the payment view and builds the holder only
 * when both exist.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.privatra.sdk.ui.R;
import at.privatra.sdk.ui.features.card.paymentoverlay.message.PaymentOverlayMessageView;
import at.privatra.sdk.ui.features.card.paymentoverlay.payment.PaymentOverlayPaymentView;

public final class BcuiViewPaymentOverlayBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final PaymentOverlayMessageView messageView;

  @NonNull
  public final PaymentOverlayPaymentView paymentView;

  private BcuiViewPaymentOverlayBinding(@NonNull FrameLayout rootView,
      @NonNull PaymentOverlayMessageView messageView, @NonNull PaymentOverlayPaymentView paymentView) {
    this.rootView = rootView;
    this.messageView = messageView;
    this.paymentView = paymentView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiViewPaymentOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiViewPaymentOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.bcui_view_payment_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiViewPaymentOverlayBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.messageView;
      // findChildViewById casts its result to the declared type, so an id placed on a view of
      // another class throws ClassCastException at this assignment instead of giving null.
      PaymentOverlayMessageView messageView = ViewBindings.findChildViewById(rootView, id);
      if (messageView == null) {
        break missingId;
      }

      id = R.id.paymentView;
      PaymentOverlayPaymentView paymentView = ViewBindings.findChildViewById(rootView, id);
      if (paymentView == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a FrameLayout.
      return new BcuiViewPaymentOverlayBinding((FrameLayout) rootView, messageView, paymentView);
    }
    // If only paymentView is missing, the messageView already found is discarded, and the message
    // names the paymentView id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
