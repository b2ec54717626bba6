/*
 * Binds the three children of the lib_zxing_barcode_scanner layout (a barcode surface, a status
 * text and a viewfinder) to typed fields. inflate adds the layout's children straight into the
 * given parent and then binds that parent, so the binding's root is the caller's container rather
 * than a new view. bind checks each child in order and throws if any is absent, so a constructed
 * binding always has all three fields set.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.privatra.sdk.ui.R;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.ViewfinderView;

import java.util.Objects;

public final class LibZxingBarcodeScannerBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final BarcodeView zxingBarcodeSurface;

  @NonNull
  public final TextView zxingStatusView;

  @NonNull
  public final ViewfinderView zxingViewfinderView;

  private LibZxingBarcodeScannerBinding(@NonNull View rootView,
      @NonNull BarcodeView zxingBarcodeSurface, @NonNull TextView zxingStatusView,
      @NonNull ViewfinderView zxingViewfinderView) {
    this.rootView = rootView;
    this.zxingBarcodeSurface = zxingBarcodeSurface;
    this.zxingStatusView = zxingStatusView;
    this.zxingViewfinderView = zxingViewfinderView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static LibZxingBarcodeScannerBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A null parent fails here with a NullPointerException whose message is parent, since the
    // layout can only be inflated into an existing container.
    Objects.requireNonNull(parent, "parent");
    // The two-argument inflate attaches the inflated views to parent, which is why parent, not the
    // inflate result, is passed to bind.
    inflater.inflate(R.layout.lib_zxing_barcode_scanner, parent);
    return bind(parent);
  }

  @NonNull
  public static LibZxingBarcodeScannerBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its id.
    int id;
    missingId: {
      id = R.id.zxing_barcode_surface;
      BarcodeView zxingBarcodeSurface = ViewBindings.findChildViewById(rootView, id);
      if (zxingBarcodeSurface == null) {
        break missingId;
      }

      id = R.id.zxing_status_view;
      TextView zxingStatusView = ViewBindings.findChildViewById(rootView, id);
      if (zxingStatusView == null) {
        break missingId;
      }

      id = R.id.zxing_viewfinder_view;
      ViewfinderView zxingViewfinderView = ViewBindings.findChildViewById(rootView, id);
      if (zxingViewfinderView == null) {
        break missingId;
      }

      return new LibZxingBarcodeScannerBinding(rootView, zxingBarcodeSurface, zxingStatusView,
          zxingViewfinderView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
