/*
 * Binds the legal layout: a LinearLayout root with a MaterialButton, a BlockingNestedScrollView, a
 * text and a title. inflate builds the layout and passes it to bind; bind can also be used on an
 * existing tree. bind looks up four children by id and stops at the first missing one with a
 * NullPointerException naming it. The fifth field, legalRootContainer, is not looked up but is the
 * root view itself, so it and getRoot return the same object.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.privatra.sdk.ui.R;
import at.privatra.sdk.ui.features.common.BlockingNestedScrollView;

import com.google.android.material.button.MaterialButton;

public final class BcuiFragmentLegalBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton button;

  @NonNull
  public final LinearLayout legalRootContainer;

  /**
   * The view under this id must be of this SDK's BlockingNestedScrollView type, since bind assigns
   * the lookup result to it.
   */
  @NonNull
  public final BlockingNestedScrollView scrollViewContainer;

  @NonNull
  public final TextView text;

  @NonNull
  public final TextView title;

  private BcuiFragmentLegalBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton button,
      @NonNull LinearLayout legalRootContainer,
      @NonNull BlockingNestedScrollView scrollViewContainer, @NonNull TextView text,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.button = button;
    this.legalRootContainer = legalRootContainer;
    this.scrollViewContainer = scrollViewContainer;
    this.text = text;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiFragmentLegalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiFragmentLegalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given to the inflater only for layout params; addView attaches it afterwards
    // when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.bcui_fragment_legal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiFragmentLegalBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.button;
      MaterialButton button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      // Taken by casting rootView rather than by lookup: the child search only looks below
      // rootView, so an id on the root itself would never be found there, and this field aliases
      // the root.
      LinearLayout legalRootContainer = (LinearLayout) rootView;

      id = R.id.scrollViewContainer;
      BlockingNestedScrollView scrollViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (scrollViewContainer == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new BcuiFragmentLegalBinding((LinearLayout) rootView, button, legalRootContainer,
          scrollViewContainer, text, title);
    }
    // Reached only through a break, with id holding the child that was not found, e.g. the
    // scrollViewContainer id when the button was present but the scroll view was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
