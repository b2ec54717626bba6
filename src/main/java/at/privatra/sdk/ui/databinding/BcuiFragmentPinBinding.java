/*
 * Binds the PIN layout: a FrameLayout root holding an environment hint TextView and a PinView.
 * inflate builds the layout and calls bind, or bind is used on a tree that already exists. bind
 * finds both children by id, hint first, and throws a NullPointerException naming the first
 * missing one, so both fields are set in any returned object.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.privatra.sdk.ui.R;
import at.privatra.sdk.ui.features.pin.PinView;

public final class BcuiFragmentPinBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView environmentHint;

  /**
   * Typed as this SDK's PinView, so the view with this id must be that class or a subclass.
   */
  @NonNull
  public final PinView pinView;

  private BcuiFragmentPinBinding(@NonNull FrameLayout rootView, @NonNull TextView environmentHint,
      @NonNull PinView pinView) {
    this.rootView = rootView;
    this.environmentHint = environmentHint;
    this.pinView = pinView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiFragmentPinBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiFragmentPinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the root only gets params fitting the parent; addView attaches
    // it when attachToParent is true, which requires a non-null parent.
    View root = inflater.inflate(R.layout.bcui_fragment_pin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiFragmentPinBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the current lookup so the error names the view that failed, e.g. the pinView id
    // when only environmentHint was found.
    missingId: {
      id = R.id.environmentHint;
      TextView environmentHint = ViewBindings.findChildViewById(rootView, id);
      if (environmentHint == null) {
        break missingId;
      }

      id = R.id.pinView;
      PinView pinView = ViewBindings.findChildViewById(rootView, id);
      if (pinView == null) {
        break missingId;
      }

      // The root must be a FrameLayout; a different root type fails this cast.
      return new BcuiFragmentPinBinding((FrameLayout) rootView, environmentHint, pinView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
