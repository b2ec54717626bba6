/*
 * Binds the welcome layout: a LinearLayout root with a finish button, a title, a top message, an
 * instructions title, two instruction steps each with its own bubble text, bottom instructions and
 * a VideoView. inflate builds the layout and passes its root to bind, and bind can also wrap a
 * tree made elsewhere. bind looks up ten children by id in a fixed order and stops at the first
 * one missing with a NullPointerException naming its resource, so a returned object has every
 * field set. welcomeRootContainer is not looked up but is the root itself, so it and getRoot refer
 * to the same view.
 */
package at.privatra.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.privatra.sdk.ui.R;

import com.google.android.material.button.MaterialButton;

/**
 * Every field points into the one view tree passed to bind, so all of them refer to views under
 * the same root.
 */
public final class BcuiFragmentWelcomeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton buttonFinish;

  @NonNull
  public final TextView instructionsBottom;

  @NonNull
  public final TextView instructionsStep1;

  /**
   * Each step has a separate bubble TextView with its own id, and both ids must be in the layout,
   * or bind fails on whichever comes first in its order.
   */
  @NonNull
  public final TextView instructionsStep1Bubble;

  @NonNull
  public final TextView instructionsStep2;

  @NonNull
  public final TextView instructionsStep2Bubble;

  @NonNull
  public final TextView instructionsTitle;

  @NonNull
  public final TextView messageTop;

  @NonNull
  public final TextView title;

  /**
   * Typed as the platform VideoView, so the element with this id must be a VideoView or subclass.
   */
  @NonNull
  public final VideoView video;

  /**
   * Aliases the root view; see how bind fills it.
   */
  @NonNull
  public final LinearLayout welcomeRootContainer;

  private BcuiFragmentWelcomeBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton buttonFinish, @NonNull TextView instructionsBottom,
      @NonNull TextView instructionsStep1, @NonNull TextView instructionsStep1Bubble,
      @NonNull TextView instructionsStep2, @NonNull TextView instructionsStep2Bubble,
      @NonNull TextView instructionsTitle, @NonNull TextView messageTop, @NonNull TextView title,
      @NonNull VideoView video, @NonNull LinearLayout welcomeRootContainer) {
    this.rootView = rootView;
    this.buttonFinish = buttonFinish;
    this.instructionsBottom = instructionsBottom;
    this.instructionsStep1 = instructionsStep1;
    this.instructionsStep1Bubble = instructionsStep1Bubble;
    this.instructionsStep2 = instructionsStep2;
    this.instructionsStep2Bubble = instructionsStep2Bubble;
    this.instructionsTitle = instructionsTitle;
    this.messageTop = messageTop;
    this.title = title;
    this.video = video;
    this.welcomeRootContainer = welcomeRootContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BcuiFragmentWelcomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BcuiFragmentWelcomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given to the inflater only so the root gets layout params that suit it;
    // attaching is done by addView, which requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.bcui_fragment_welcome, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BcuiFragmentWelcomeBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run buttonFinish, instructionsBottom, instructionsStep1, instructionsStep1Bubble,
    // instructionsStep2, instructionsStep2Bubble, instructionsTitle, messageTop, title, video; id
    // is set before each, so if the first nine are found and video is not, the error names the
    // video id.
    missingId: {
      id = R.id.buttonFinish;
      MaterialButton buttonFinish = ViewBindings.findChildViewById(rootView, id);
      if (buttonFinish == null) {
        break missingId;
      }

      id = R.id.instructionsBottom;
      TextView instructionsBottom = ViewBindings.findChildViewById(rootView, id);
      if (instructionsBottom == null) {
        break missingId;
      }

      id = R.id.instructionsStep1;
      TextView instructionsStep1 = ViewBindings.findChildViewById(rootView, id);
      if (instructionsStep1 == null) {
        break missingId;
      }

      id = R.id.instructionsStep1Bubble;
      // A layout holding instructionsStep1 but not its bubble passes the previous check and breaks
      // here, with id naming the bubble.
      TextView instructionsStep1Bubble = ViewBindings.findChildViewById(rootView, id);
      if (instructionsStep1Bubble == null) {
        break missingId;
      }

      id = R.id.instructionsStep2;
      TextView instructionsStep2 = ViewBindings.findChildViewById(rootView, id);
      if (instructionsStep2 == null) {
        break missingId;
      }

      id = R.id.instructionsStep2Bubble;
      TextView instructionsStep2Bubble = ViewBindings.findChildViewById(rootView, id);
      if (instructionsStep2Bubble == null) {
        break missingId;
      }

      id = R.id.instructionsTitle;
      TextView instructionsTitle = ViewBindings.findChildViewById(rootView, id);
      if (instructionsTitle == null) {
        break missingId;
      }

      id = R.id.messageTop;
      TextView messageTop = ViewBindings.findChildViewById(rootView, id);
      if (messageTop == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.video;
      VideoView video = ViewBindings.findChildViewById(rootView, id);
      if (video == null) {
        break missingId;
      }

      // Taken by casting rootView because the child search only looks below the root and would
      // miss an id on the root itself; this field and rootView are the same object.
      LinearLayout welcomeRootContainer = (LinearLayout) rootView;

      // The cast again requires a LinearLayout root; it is reached only after all ten lookups
      // succeeded.
      return new BcuiFragmentWelcomeBinding((LinearLayout) rootView, buttonFinish,
          instructionsBottom, instructionsStep1, instructionsStep1Bubble, instructionsStep2,
          instructionsStep2Bubble, instructionsTitle, messageTop, title, video, welcomeRootContainer);
    }
    // getResourceName converts the failed numeric id into a package:type/entry string, so the
    // message names the layout element that is missing rather than a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
