/*
 * Binds the bcui_fragment_bottom_sheet layout to typed fields: back and close MaterialButtons, a
 * content FrameLayout and a title text, under a LinearLayout root. Both inflate overloads inflate
 * the layout and then call bind, which resolves every child once. A root passed straight to bind
 * must be a LinearLayout, because it is cast, and must contain all four ids. Any missing child
 * makes bind throw a NullPointerException naming it.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.privatra.sdk.ui.R;

import com.google.android.material.button.MaterialButton;

public final class BcuiFragmentBottomSheetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton backButton;

  @NonNull
  public final MaterialButton closeButton;

  @NonNull
  public final FrameLayout content;

  @NonNull
  public final TextView title;

  private BcuiFragmentBottomSheetBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton backButton, @NonNull MaterialButton closeButton,
      @NonNull FrameLayout content, @NonNull TextView title) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.closeButton = closeButton;
    this.content = content;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiFragmentBottomSheetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiFragmentBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root itself; parent only provides its layout params, and
    // addView runs only when attachToParent is true.
    View root = inflater.inflate(R.layout.bcui_fragment_bottom_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiFragmentBottomSheetBinding bind(@NonNull View rootView) {
    int id;
    // The checks run backButton, closeButton, content, title; the first null breaks out with id
    // set to that child, so with content and title both missing the message names content.
    missingId: {
      id = R.id.backButton;
      MaterialButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.closeButton;
      MaterialButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.content;
      FrameLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new BcuiFragmentBottomSheetBinding((LinearLayout) rootView, backButton, closeButton,
          content, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
