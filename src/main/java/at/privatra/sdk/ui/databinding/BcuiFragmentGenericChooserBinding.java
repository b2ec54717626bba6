/*
 * Binds the generic chooser layout: a LinearLayout root with a loading container, a RecyclerView
 * and a title. inflate builds the layout and calls bind, and bind can also be called on a view
 * tree made elsewhere. Each child is looked up by id in a fixed order; the first that is absent
 * ends the lookup with a NullPointerException naming its resource, so a returned object always
 * holds all three views from the same root.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.privatra.sdk.ui.R;

public final class BcuiFragmentGenericChooserBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as FrameLayout, so the layout element with this id must be a FrameLayout or subclass for
   * bind to succeed.
   */
  @NonNull
  public final FrameLayout loadingContainer;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView title;

  private BcuiFragmentGenericChooserBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout loadingContainer, @NonNull RecyclerView recyclerView,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.loadingContainer = loadingContainer;
    this.recyclerView = recyclerView;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiFragmentGenericChooserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiFragmentGenericChooserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is deferred to addView, so the parent only shapes the root's layout params; a true
    // attachToParent with a null parent cannot work.
    View root = inflater.inflate(R.layout.bcui_fragment_generic_chooser, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiFragmentGenericChooserBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run loadingContainer, recyclerView, title; id is reassigned before each one so the
      // error after the block names the first missing view.
      id = R.id.loadingContainer;
      FrameLayout loadingContainer = ViewBindings.findChildViewById(rootView, id);
      if (loadingContainer == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast requires a LinearLayout at the root; any other root type throws
      // ClassCastException here even though every child was found.
      return new BcuiFragmentGenericChooserBinding((LinearLayout) rootView, loadingContainer,
          recyclerView, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
