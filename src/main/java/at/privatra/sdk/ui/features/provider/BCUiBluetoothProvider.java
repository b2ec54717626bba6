/*
 * Serializable contract for asking the host app for Bluetooth access; each request reports back
 * through a no-argument success callback or an error callback receiving a BCUiError.
 */
package at.privatra.sdk.ui.features.provider;

import androidx.annotation.RequiresApi;

import at.privatra.sdk.ui.business.models.BCUiError;

import kotlin.Unit;

import java.io.Serializable;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface BCUiBluetoothProvider extends Serializable {
  /**
   * Callers must only invoke this on API level 31 or higher.
   */
  @RequiresApi(31)
  void requestBluetoothPermission(Function0<Unit> onSuccess,
      Function1<? super BCUiError, Unit> onError);

  void requestBluetooth(Function0<Unit> onSuccess, Function1<? super BCUiError, Unit> onError);
}
