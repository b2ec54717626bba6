/*
 * Serializable contract for requesting camera permission from the host app, answering through a
 * success callback or an error callback with a BCUiError.
 */
package at.privatra.sdk.ui.features.provider;

import at.privatra.sdk.ui.business.models.BCUiError;

import kotlin.Unit;

import java.io.Serializable;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface BCUiCameraProvider extends Serializable {
  void requestCameraPermission(
      Function0<Unit> onSuccess,
      Function1<? super BCUiError, Unit> onError);
}
