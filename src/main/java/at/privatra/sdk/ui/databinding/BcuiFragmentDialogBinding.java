/*
 * Binds the dialog layout: a LinearLayout root holding a button container, an icon, a message and
 * a title. inflate builds the layout and hands it to bind, while bind alone attaches to an
 * existing tree. bind checks the four children in field order and stops at the first one missing,
 * throwing a NullPointerException that names its resource, so a constructed object always has all
 * four references set.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.privatra.sdk.ui.R;

public final class BcuiFragmentDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The lookup in bind assigns the view found under this id to a LinearLayout, so the layout
   * element must be a LinearLayout or a subclass, otherwise a ClassCastException is thrown.
   */
  @NonNull
  public final LinearLayout buttonContainer;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView message;

  @NonNull
  public final TextView title;

  private BcuiFragmentDialogBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout buttonContainer, @NonNull ImageView icon, @NonNull TextView message,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.buttonContainer = buttonContainer;
    this.icon = icon;
    this.message = message;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiFragmentDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiFragmentDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false gives the root layout params matching the parent
    // without adding it; the optional addView that follows is the only place it gets attached.
    View root = inflater.inflate(R.layout.bcui_fragment_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiFragmentDialogBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block has one exit per missing child, and all of them lead to the same throw
    // below with id still set to that child's id.
    missingId: {
      id = R.id.buttonContainer;
      LinearLayout buttonContainer = ViewBindings.findChildViewById(rootView, id);
      if (buttonContainer == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new BcuiFragmentDialogBinding((LinearLayout) rootView, buttonContainer, icon, message,
          title);
    }
    // getResourceName turns the numeric id into a package:type/entry name for the message, e.g.
    // one ending in id/message when icon and buttonContainer were found but the message was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
