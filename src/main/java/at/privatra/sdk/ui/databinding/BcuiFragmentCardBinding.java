/*
 * Gives typed access to the CardHeaderView named cardHeader and the fragmentContainer FrameLayout
 * inside the bcui_fragment_card layout, whose root is a LinearLayout. The inflate overloads create
 * the view and pass it to bind. bind can also wrap a root inflated elsewhere, provided it is a
 * LinearLayout with both ids. Both children are resolved once, and a missing one makes bind throw.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.privatra.sdk.ui.R;
import at.privatra.sdk.ui.presentation.views.cardheader.CardHeaderView;

public final class BcuiFragmentCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CardHeaderView cardHeader;

  @NonNull
  public final FrameLayout fragmentContainer;

  private BcuiFragmentCardBinding(@NonNull LinearLayout rootView,
      @NonNull CardHeaderView cardHeader, @NonNull FrameLayout fragmentContainer) {
    this.rootView = rootView;
    this.cardHeader = cardHeader;
    this.fragmentContainer = fragmentContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiFragmentCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates the view with no parent, so the caller adds getRoot() to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiFragmentCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.bcui_fragment_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiFragmentCardBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // cardHeader is checked before fragmentContainer; a failed lookup leaves its id in id, which
      // the exception message reports by resource name.
      id = R.id.cardHeader;
      CardHeaderView cardHeader = ViewBindings.findChildViewById(rootView, id);
      if (cardHeader == null) {
        break missingId;
      }

      id = R.id.fragmentContainer;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      return new BcuiFragmentCardBinding((LinearLayout) rootView, cardHeader, fragmentContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
