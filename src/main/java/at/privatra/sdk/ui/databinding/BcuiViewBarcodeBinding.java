/*
 * Binds the views of the bcui_view_barcode layout to typed fields. Both inflate overloads build
 * the view tree and pass its root to bind. bind looks up six required child views by id and wraps
 * them with the root in an immutable holder, but only when all six are found. The first id it
 * cannot find ends the lookup with a NullPointerException.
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
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.privatra.sdk.ui.R;

public final class BcuiViewBarcodeBinding implements ViewBinding {
  /**
   * Private root, returned by getRoot with the narrower LinearLayout type instead of the plain
   * View that ViewBinding declares.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView barcode;

  @NonNull
  public final TextView barcodeText;

  @NonNull
  public final CardView barcodeWrapper;

  @NonNull
  public final ImageView privatraLogo;

  @NonNull
  public final TextView showBarcodeText;

  @NonNull
  public final LinearLayout textLayout;

  /**
   * Private, so each instance comes from bind after every argument has passed its null check.
   */
  private BcuiViewBarcodeBinding(@NonNull LinearLayout rootView, @NonNull ImageView barcode,
      @NonNull TextView barcodeText, @NonNull CardView barcodeWrapper,
      @NonNull ImageView privatraLogo, @NonNull TextView showBarcodeText,
      @NonNull LinearLayout textLayout) {
    this.rootView = rootView;
    this.barcode = barcode;
    this.barcodeText = barcodeText;
    this.barcodeWrapper = barcodeWrapper;
    this.privatraLogo = privatraLogo;
    this.showBarcodeText = showBarcodeText;
    this.textLayout = textLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiViewBarcodeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout_ attributes on the root element have nothing to resolve against,
    // and the inflater drops them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiViewBarcodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attaching false lets the inflater build layout params for the root;
    // attaching happens in the next step, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.bcui_view_barcode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiViewBarcodeBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.barcode;
      // findChildViewById searches the views below rootView, not rootView itself, and returns null
      // when none of them has the id.
      ImageView barcode = ViewBindings.findChildViewById(rootView, id);
      if (barcode == null) {
        break missingId;
      }

      id = R.id.barcodeText;
      TextView barcodeText = ViewBindings.findChildViewById(rootView, id);
      if (barcodeText == null) {
        break missingId;
      }

      id = R.id.barcodeWrapper;
      CardView barcodeWrapper = ViewBindings.findChildViewById(rootView, id);
      if (barcodeWrapper == null) {
        break missingId;
      }

      id = R.id.privatraLogo;
      ImageView privatraLogo = ViewBindings.findChildViewById(rootView, id);
      if (privatraLogo == null) {
        break missingId;
      }

      id = R.id.showBarcodeText;
      TextView showBarcodeText = ViewBindings.findChildViewById(rootView, id);
      if (showBarcodeText == null) {
        break missingId;
      }

      id = R.id.textLayout;
      LinearLayout textLayout = ViewBindings.findChildViewById(rootView, id);
      if (textLayout == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a LinearLayout; any other root type
      // throws ClassCastException here.
      return new BcuiViewBarcodeBinding((LinearLayout) rootView, barcode, barcodeText,
          barcodeWrapper, privatraLogo, showBarcodeText, textLayout);
    }
    // id still holds the failed lookup: if barcodeText is absent, getResourceName yields a name of
    // the form package:id/barcodeText, and that name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
