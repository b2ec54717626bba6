package at.privatra.sdk.ui.features.provider;

import androidx.fragment.app.Fragment;

import java.io.Serializable;

/**
 * Interface defining how the SDK loading view can be provided by the app.
 */
public interface BCUiLoadingViewProvider extends Serializable {

  /**
   * Method to provide the desired loading view for the given {@link BCUiLoadingIndicatorStyle}.
   *
   * @param imageStyle            the style of the loading indicator.
   * @return the fragment to show as loading view.
   */
  Fragment getLoadingView(BCUiLoadingIndicatorStyle imageStyle);
}
