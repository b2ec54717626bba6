/*
 * Binds the lib_zxing_capture layout, whose single required child is a DecoratedBarcodeView.
 * inflate places the layout's views inside the given parent and binds that parent, so getRoot
 * returns the caller's container.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.privatra.sdk.ui.R;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.Objects;

public final class LibZxingCaptureBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final DecoratedBarcodeView zxingBarcodeScanner;

  private LibZxingCaptureBinding(@NonNull View rootView,
      @NonNull DecoratedBarcodeView zxingBarcodeScanner) {
    this.rootView = rootView;
    this.zxingBarcodeScanner = zxingBarcodeScanner;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static LibZxingCaptureBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A null parent throws a NullPointerException with the message parent before any inflation
    // happens.
    Objects.requireNonNull(parent, "parent");
    inflater.inflate(R.layout.lib_zxing_capture, parent);
    return bind(parent);
  }

  @NonNull
  public static LibZxingCaptureBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block is left by break when the scanner view is absent, falling through to the
    // exception that names its resource id; otherwise the return inside the block skips the throw.
    missingId: {
      id = R.id.zxing_barcode_scanner;
      DecoratedBarcodeView zxingBarcodeScanner = ViewBindings.findChildViewById(rootView, id);
      if (zxingBarcodeScanner == null) {
        break missingId;
      }

      return new LibZxingCaptureBinding(rootView, zxingBarcodeScanner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
