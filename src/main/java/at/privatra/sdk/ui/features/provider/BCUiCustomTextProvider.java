package at.privatra.sdk.ui.features.provider;

import at.privatra.sdk.ui.business.models.BCUiLanguage;

/**
 * Interface defining how to access custom text provided by the app using the SDK.
 *
 */
public interface BCUiCustomTextProvider {

  /**
   * Get a custom text item using one specific language.
   *
   * @param textItem Key of the requested text item
   * @param language Language of the requested text item
   * @return The requested text
   */
  String getLocalizedCustomText(
      BCUICustomTextItem textItem,
      BCUiLanguage language);
}
