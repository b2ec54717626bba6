/*
 * Gives typed access to the two FrameLayout children, fragmentContainer and loadingContainer, of
 * the bcui_fragment_bluebuy layout, whose root is itself a FrameLayout. Inflation through either
 * overload hands the new root to bind, and bind can also wrap a root inflated elsewhere. bind
 * requires both children and throws a NullPointerException naming the first one it cannot find.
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

public final class BcuiFragmentBluebuyBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final FrameLayout loadingContainer;

  private BcuiFragmentBluebuyBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout fragmentContainer, @NonNull FrameLayout loadingContainer) {
    this.rootView = rootView;
    this.fragmentContainer = fragmentContainer;
    this.loadingContainer = loadingContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the same FrameLayout that bind received, so adding it to a parent adds the whole
    // layout.
    return rootView;
  }

  @NonNull
  public static BcuiFragmentBluebuyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiFragmentBluebuyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.bcui_fragment_bluebuy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiFragmentBluebuyBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // fragmentContainer is checked first; a break leaves id at whichever lookup failed, for
      // example R.id.loadingContainer when only it is missing.
      id = R.id.fragmentContainer;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.loadingContainer;
      FrameLayout loadingContainer = ViewBindings.findChildViewById(rootView, id);
      if (loadingContainer == null) {
        break missingId;
      }

      return new BcuiFragmentBluebuyBinding((FrameLayout) rootView, fragmentContainer,
          loadingContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
