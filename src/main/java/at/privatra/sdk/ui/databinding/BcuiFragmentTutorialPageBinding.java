/*
 * Binds one tutorial page: a LinearLayout root with a button container, an image, a message and a
 * title. inflate builds the layout and hands it to bind, which can also wrap an existing tree.
 * bind checks the four children by id in field order and throws a NullPointerException naming the
 * first one missing. The extra field tutorialPageRootContainer is not looked up but is the root
 * itself, so it and getRoot return the same object.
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

public final class BcuiFragmentTutorialPageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The lookup assigns this id's view to a LinearLayout, so the layout element must be a
   * LinearLayout or subclass.
   */
  @NonNull
  public final LinearLayout buttonContainer;

  @NonNull
  public final ImageView image;

  @NonNull
  public final TextView message;

  @NonNull
  public final TextView title;

  @NonNull
  public final LinearLayout tutorialPageRootContainer;

  private BcuiFragmentTutorialPageBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout buttonContainer, @NonNull ImageView image, @NonNull TextView message,
      @NonNull TextView title, @NonNull LinearLayout tutorialPageRootContainer) {
    this.rootView = rootView;
    this.buttonContainer = buttonContainer;
    this.image = image;
    this.message = message;
    this.title = title;
    this.tutorialPageRootContainer = tutorialPageRootContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiFragmentTutorialPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiFragmentTutorialPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params; attaching happens through addView, which needs
    // a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.bcui_fragment_tutorial_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiFragmentTutorialPageBinding bind(@NonNull View rootView) {
    int id;
    // Lookup order is buttonContainer, image, message, title; id always holds the one being
    // checked, so the error names exactly the first absent view.
    missingId: {
      id = R.id.buttonContainer;
      LinearLayout buttonContainer = ViewBindings.findChildViewById(rootView, id);
      if (buttonContainer == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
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

      // Cast from rootView instead of looked up, because the child search only looks below the
      // root and would not find an id placed on the root itself; this makes it an alias of
      // rootView.
      LinearLayout tutorialPageRootContainer = (LinearLayout) rootView;

      return new BcuiFragmentTutorialPageBinding((LinearLayout) rootView, buttonContainer, image,
          message, title, tutorialPageRootContainer);
    }
    // getResourceName gives a package:type/entry name, e.g. ending in id/image when the button
    // container was found but the image was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
