package at.privatra.sdk.ui.features.provider;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;

/**
 * Interface defining how to access custom images provided by the app using the SDK.
 *
 */
public interface BCUiCustomImageProvider {

  /**
   * Get the notification icon
   *
   * @return the drawable resource
   */
  @DrawableRes
  Integer getNotificationIcon();

  /**
   * Get the notification icon background color
   *
   * @return the color
   */
  @ColorInt
  Integer getNotificationIconBackgroundColor();
}
