package at.privatra.sdk.ui.features.common.webview;

import at.privatra.sdk.ui.business.models.BCUiError;

/**
 * Interface defining how a specific webview view handles its actions.
 *
 */
public interface CommonWebViewCallback {

  /** Define what should happen on title update. */
  void onTitleUpdated(String title);

  /** Define what should happen on load external browser. */
  void loadExternalBrowser(String url);

  /** Define what should happen on load mailto. */
  void loadMailto(String mail);

  /** Define what should happen on load phone. */
  void loadPhone(String phone);

  /** Define what should happen on close view. */
  void onClose();

  /** Define what should happen on error. */
  void onError(BCUiError error);
}
