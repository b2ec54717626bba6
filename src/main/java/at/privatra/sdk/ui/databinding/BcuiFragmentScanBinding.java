/*
 * Binds the scan layout: a FrameLayout root holding three MaterialButtons, a
 * MaterialButtonToggleGroup for the flash control and a DecoratedBarcodeView preview from the
 * barcodescanner library. inflate builds the layout and hands its root to bind, and bind can also
 * wrap a tree made elsewhere. bind looks up the five children in field order and throws a
 * NullPointerException naming the first absent one, so every public field is non-null after
 * construction.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public final class BcuiFragmentScanBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton bluetoothButton;

  @NonNull
  public final MaterialButton cancelButton;

  @NonNull
  public final MaterialButton flashButton;

  /**
   * Held apart from flashButton; both are looked up by their own ids, so each must exist in the
   * layout.
   */
  @NonNull
  public final MaterialButtonToggleGroup flashButtonGroup;

  /**
   * The element with this id must be a DecoratedBarcodeView or subclass, since bind assigns the
   * lookup result to this type.
   */
  @NonNull
  public final DecoratedBarcodeView preview;

  private BcuiFragmentScanBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton bluetoothButton, @NonNull MaterialButton cancelButton,
      @NonNull MaterialButton flashButton, @NonNull MaterialButtonToggleGroup flashButtonGroup,
      @NonNull DecoratedBarcodeView preview) {
    this.rootView = rootView;
    this.bluetoothButton = bluetoothButton;
    this.cancelButton = cancelButton;
    this.flashButton = flashButton;
    this.flashButtonGroup = flashButtonGroup;
    this.preview = preview;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiFragmentScanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiFragmentScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only to size the root's layout params; attaching happens through
    // addView, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.bcui_fragment_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiFragmentScanBinding bind(@NonNull View rootView) {
    int id;
    // Lookup order is bluetoothButton, cancelButton, flashButton, flashButtonGroup, preview; id is
    // set before each, so if, say, the preview is missing after the other four succeed, the error
    // names the preview id.
    missingId: {
      id = R.id.bluetoothButton;
      MaterialButton bluetoothButton = ViewBindings.findChildViewById(rootView, id);
      if (bluetoothButton == null) {
        break missingId;
      }

      id = R.id.cancelButton;
      MaterialButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.flashButton;
      MaterialButton flashButton = ViewBindings.findChildViewById(rootView, id);
      if (flashButton == null) {
        break missingId;
      }

      id = R.id.flashButtonGroup;
      MaterialButtonToggleGroup flashButtonGroup = ViewBindings.findChildViewById(rootView, id);
      if (flashButtonGroup == null) {
        break missingId;
      }

      id = R.id.preview;
      DecoratedBarcodeView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      // The root must be a FrameLayout or this cast throws, even when all five children were
      // found.
      return new BcuiFragmentScanBinding((FrameLayout) rootView, bluetoothButton, cancelButton,
          flashButton, flashButtonGroup, preview);
    }
    // getResourceName yields a package:type/entry string for the failed id so the exception says
    // which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
