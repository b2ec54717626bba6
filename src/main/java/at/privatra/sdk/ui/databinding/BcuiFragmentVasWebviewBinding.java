/*
 * Binds the value-added-service web view layout: a FrameLayout root holding one VasWebView from
 * this SDK. inflate builds the layout and calls bind, or bind wraps an existing tree; bind throws
 * a NullPointerException naming the webView id if that child is absent, so the field is always set
 * on a returned object.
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
import at.privatra.sdk.ui.features.vas.VasWebView;

public final class BcuiFragmentVasWebviewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final VasWebView webView;

  private BcuiFragmentVasWebviewBinding(@NonNull FrameLayout rootView, @NonNull VasWebView webView) {
    this.rootView = rootView;
    this.webView = webView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiFragmentVasWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiFragmentVasWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; addView attaches the root when attachToParent is
    // true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.bcui_fragment_vas_webview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiFragmentVasWebviewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // With one child there is one exit from the block, so a failure always names the webView id.
      id = R.id.webView;
      VasWebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The root must be a FrameLayout, or this cast throws.
      return new BcuiFragmentVasWebviewBinding((FrameLayout) rootView, webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
