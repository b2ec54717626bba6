/*
 * Binds the views of the bcui_view_pin layout to typed fields. inflate builds the view tree and
 * hands its root to bind, which looks up each required child by id and passes them to the private
 * constructor. A binding exists only when all seven looked-up children were found, so its public
 * fields are never left unset. The root ConstraintLayout is stored twice: privately as rootView
 * for getRoot, and publicly as pinRootContainer.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.privatra.sdk.ui.R;
import at.privatra.sdk.ui.features.pin.NumberPad;

import com.google.android.material.button.MaterialButton;

public final class BcuiViewPinBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton button;

  @NonNull
  public final MaterialButton buttonShowPinInfo;

  @NonNull
  public final MaterialButton buttonTextButton;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final NumberPad numberPad;

  /**
   * Same object as the root returned by getRoot, since bind casts the root itself rather than
   * searching for a child.
   */
  @NonNull
  public final ConstraintLayout pinRootContainer;

  @NonNull
  public final ImageView settingsButton;

  @NonNull
  public final TextView title;

  private BcuiViewPinBinding(@NonNull ConstraintLayout rootView, @NonNull MaterialButton button,
      @NonNull MaterialButton buttonShowPinInfo, @NonNull MaterialButton buttonTextButton,
      @NonNull ImageView icon, @NonNull NumberPad numberPad,
      @NonNull ConstraintLayout pinRootContainer, @NonNull ImageView settingsButton,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.button = button;
    this.buttonShowPinInfo = buttonShowPinInfo;
    this.buttonTextButton = buttonTextButton;
    this.icon = icon;
    this.numberPad = numberPad;
    this.pinRootContainer = pinRootContainer;
    this.settingsButton = settingsButton;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiViewPinBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiViewPinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach set to false lets the inflater build layout params suited to
    // that parent, while the attach itself is done below. When attachToParent is true, parent must
    // be non-null, or the addView call throws a NullPointerException.
    View root = inflater.inflate(R.layout.bcui_view_pin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiViewPinBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its id.
    int id;
    missingId: {
      id = R.id.button;
      MaterialButton button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.buttonShowPinInfo;
      MaterialButton buttonShowPinInfo = ViewBindings.findChildViewById(rootView, id);
      if (buttonShowPinInfo == null) {
        break missingId;
      }

      id = R.id.buttonTextButton;
      MaterialButton buttonTextButton = ViewBindings.findChildViewById(rootView, id);
      if (buttonTextButton == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.numberPad;
      NumberPad numberPad = ViewBindings.findChildViewById(rootView, id);
      if (numberPad == null) {
        break missingId;
      }

      // The root itself must be a ConstraintLayout; any other root type makes this cast throw
      // ClassCastException before the remaining children are checked.
      ConstraintLayout pinRootContainer = (ConstraintLayout) rootView;

      id = R.id.settingsButton;
      ImageView settingsButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsButton == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new BcuiViewPinBinding((ConstraintLayout) rootView, button, buttonShowPinInfo,
          buttonTextButton, icon, numberPad, pinRootContainer, settingsButton, title);
    }
    // Reached only after a break, when id still holds the id of the view that was not found; for
    // example, a missing settingsButton puts its full resource name in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
