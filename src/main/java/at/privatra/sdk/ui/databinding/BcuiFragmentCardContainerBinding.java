/*
 * Binds the bcui_fragment_card_container layout, a LinearLayout root, to seven typed children:
 * back, cancel and forward MaterialButtons, a plain View spacer, a TabLayout with its FrameLayout
 * container, and a ViewPager2. Either inflate overload inflates the layout and passes the new root
 * to bind. bind can also wrap a root inflated elsewhere if it is a LinearLayout. It resolves every
 * child once and requires all seven, throwing a NullPointerException that names the first id it
 * cannot find.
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
import androidx.viewpager2.widget.ViewPager2;

import at.privatra.sdk.ui.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

public final class BcuiFragmentCardContainerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton backButton;

  @NonNull
  public final MaterialButton cancelButton;

  @NonNull
  public final MaterialButton forwardButton;

  /**
   * Typed as plain View, so bind accepts any view class carrying this id.
   */
  @NonNull
  public final View indicatorInvisibleSpacer;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final FrameLayout tabLayoutContainer;

  @NonNull
  public final ViewPager2 viewPager;

  private BcuiFragmentCardContainerBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton backButton, @NonNull MaterialButton cancelButton,
      @NonNull MaterialButton forwardButton, @NonNull View indicatorInvisibleSpacer,
      @NonNull TabLayout tabLayout, @NonNull FrameLayout tabLayoutContainer,
      @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.cancelButton = cancelButton;
    this.forwardButton = forwardButton;
    this.indicatorInvisibleSpacer = indicatorInvisibleSpacer;
    this.tabLayout = tabLayout;
    this.tabLayoutContainer = tabLayoutContainer;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiFragmentCardContainerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, leaving the root detached until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiFragmentCardContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; the inflater never attaches, and addView below runs
    // only when attachToParent is true.
    View root = inflater.inflate(R.layout.bcui_fragment_card_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiFragmentCardContainerBinding bind(@NonNull View rootView) {
    int id;
    // Children are checked in declaration order from backButton to viewPager; if, say, tabLayout
    // and viewPager are both missing, the break happens at tabLayout and id names it.
    missingId: {
      id = R.id.backButton;
      MaterialButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.cancelButton;
      MaterialButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.forwardButton;
      MaterialButton forwardButton = ViewBindings.findChildViewById(rootView, id);
      if (forwardButton == null) {
        break missingId;
      }

      id = R.id.indicatorInvisibleSpacer;
      View indicatorInvisibleSpacer = ViewBindings.findChildViewById(rootView, id);
      if (indicatorInvisibleSpacer == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.tabLayoutContainer;
      FrameLayout tabLayoutContainer = ViewBindings.findChildViewById(rootView, id);
      if (tabLayoutContainer == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The cast requires the root passed to bind to be a LinearLayout; any other root type fails
      // here.
      return new BcuiFragmentCardContainerBinding((LinearLayout) rootView, backButton, cancelButton,
          forwardButton, indicatorInvisibleSpacer, tabLayout, tabLayoutContainer, viewPager);
    }
    // Reached only via a break, so id is the one lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
