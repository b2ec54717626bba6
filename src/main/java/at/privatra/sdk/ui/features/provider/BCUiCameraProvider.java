package at.privatra.sdk.ui.features.provider;

import at.privatra.sdk.ui.business.models.BCUiError;

import ea.w_2;

import java.io.Serializable;

import oa.a;

public interface BCUiCameraProvider extends Serializable {
  /**
   * The outcome arrives through the callbacks, with failures passed as BCUiError.
   */
  void requestCameraPermission(
      a<w_2> onSuccess,
      oa.l<? super BCUiError, w_2> onError);
}
