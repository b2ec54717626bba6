/*
 * Binds the web view layout: a FrameLayout root holding a ProgressBar and a web view of this SDK's
 * own WebView class, not the platform one. inflate builds the layout and calls bind, and bind can
 * also wrap an existing tree. bind looks up the progress bar and then the web view and throws a
 * NullPointerException naming the first missing one, so both fields are set in any returned
 * object.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.privatra.sdk.ui.R;
import at.privatra.sdk.ui.features.webview.WebView;

public final class BcuiFragmentWebviewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ProgressBar progress;

  /**
   * The imported WebView comes from this SDK's webview package, so the view under this id must be
   * that class or a subclass.
   */
  @NonNull
  public final WebView webView;

  private BcuiFragmentWebviewBinding(@NonNull FrameLayout rootView, @NonNull ProgressBar progress,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.progress = progress;
    this.webView = webView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiFragmentWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiFragmentWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the parent only shapes layout params; addView attaches the root,
    // which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.bcui_fragment_webview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiFragmentWebviewBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the current lookup, so a layout with a progress bar but no web view gets an error
    // naming the webView id.
    missingId: {
      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The root must be a FrameLayout or this cast throws ClassCastException.
      return new BcuiFragmentWebviewBinding((FrameLayout) rootView, progress, webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
