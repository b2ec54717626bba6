/*
 * Binds the settings layout: a NestedScrollView root holding two RecyclerViews, one for card items
 * and one for wallet items. inflate builds the layout and calls bind, which can also wrap an
 * existing tree. bind finds the card list first and then the wallet list, and throws a
 * NullPointerException naming whichever is missing first, so both fields are always set on a
 * returned object.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.privatra.sdk.ui.R;

public final class BcuiFragmentSettingsBinding implements ViewBinding {
  /**
   * The root is a NestedScrollView, so getRoot returns that type rather than a plain View.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final RecyclerView cardItems;

  @NonNull
  public final RecyclerView walletItems;

  private BcuiFragmentSettingsBinding(@NonNull NestedScrollView rootView,
      @NonNull RecyclerView cardItems, @NonNull RecyclerView walletItems) {
    this.rootView = rootView;
    this.cardItems = cardItems;
    this.walletItems = walletItems;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiFragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiFragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; addView attaches the root when attachToParent
    // is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.bcui_fragment_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiFragmentSettingsBinding bind(@NonNull View rootView) {
    int id;
    // id holds the current lookup, so with cardItems found and walletItems absent the error names
    // the walletItems id.
    missingId: {
      id = R.id.cardItems;
      RecyclerView cardItems = ViewBindings.findChildViewById(rootView, id);
      if (cardItems == null) {
        break missingId;
      }

      id = R.id.walletItems;
      RecyclerView walletItems = ViewBindings.findChildViewById(rootView, id);
      if (walletItems == null) {
        break missingId;
      }

      // The root must be a NestedScrollView or this cast throws ClassCastException.
      return new BcuiFragmentSettingsBinding((NestedScrollView) rootView, cardItems, walletItems);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
