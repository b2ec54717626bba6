/*
 * Binds the bcui_fragment_card_cell layout, whose root is a FrameLayout, to five typed children: a
 * BarcodeView, a CardInfoView, a CardOverlayView, a PaymentOverlayView and a waitingView
 * FrameLayout. Each inflate overload inflates the layout and ends in bind, and bind can also be
 * called on a root inflated elsewhere. bind resolves every child once and requires all five, so
 * changing any of these ids or view classes in the layout has to be matched here.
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
import at.privatra.sdk.ui.features.card.cardinfo.CardInfoView;
import at.privatra.sdk.ui.features.card.cardoverlay.CardOverlayView;
import at.privatra.sdk.ui.features.card.paymentoverlay.PaymentOverlayView;
import at.privatra.sdk.ui.presentation.views.barcode.BarcodeView;

public final class BcuiFragmentCardCellBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final BarcodeView barcodeView;

  @NonNull
  public final CardInfoView cardInfoView;

  @NonNull
  public final CardOverlayView cardOverlayView;

  @NonNull
  public final PaymentOverlayView paymentOverlayView;

  @NonNull
  public final FrameLayout waitingView;

  /**
   * Private, so instances come only from bind, which sets every field to a found view.
   */
  private BcuiFragmentCardCellBinding(@NonNull FrameLayout rootView,
      @NonNull BarcodeView barcodeView, @NonNull CardInfoView cardInfoView,
      @NonNull CardOverlayView cardOverlayView, @NonNull PaymentOverlayView paymentOverlayView,
      @NonNull FrameLayout waitingView) {
    this.rootView = rootView;
    this.barcodeView = barcodeView;
    this.cardInfoView = cardInfoView;
    this.cardOverlayView = cardOverlayView;
    this.paymentOverlayView = paymentOverlayView;
    this.waitingView = waitingView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiFragmentCardCellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiFragmentCardCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the cell's own root; parent, when given, only
    // shapes its layout params before the optional addView below.
    View root = inflater.inflate(R.layout.bcui_fragment_card_cell, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiFragmentCardCellBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run barcodeView, cardInfoView, cardOverlayView, paymentOverlayView, waitingView; the
    // first null breaks out, e.g. with only waitingView absent the other four are found and id is
    // R.id.waitingView.
    missingId: {
      id = R.id.barcodeView;
      BarcodeView barcodeView = ViewBindings.findChildViewById(rootView, id);
      if (barcodeView == null) {
        break missingId;
      }

      id = R.id.cardInfoView;
      CardInfoView cardInfoView = ViewBindings.findChildViewById(rootView, id);
      if (cardInfoView == null) {
        break missingId;
      }

      id = R.id.cardOverlayView;
      CardOverlayView cardOverlayView = ViewBindings.findChildViewById(rootView, id);
      if (cardOverlayView == null) {
        break missingId;
      }

      id = R.id.paymentOverlayView;
      PaymentOverlayView paymentOverlayView = ViewBindings.findChildViewById(rootView, id);
      if (paymentOverlayView == null) {
        break missingId;
      }

      id = R.id.waitingView;
      FrameLayout waitingView = ViewBindings.findChildViewById(rootView, id);
      if (waitingView == null) {
        break missingId;
      }

      return new BcuiFragmentCardCellBinding((FrameLayout) rootView, barcodeView, cardInfoView,
          cardOverlayView, paymentOverlayView, waitingView);
    }
    // getResourceName gives the package:type/name form of the failing id for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
