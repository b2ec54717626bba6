package at.privatra.sdk.ui.features.provider;

import androidx.annotation.RequiresApi;

import at.privatra.sdk.ui.business.models.BCUiError;

import ea.w_2;

import java.io.Serializable;

import oa.a;

public interface BCUiBluetoothProvider extends Serializable {
  /**
   * May only be called on API level 31 or higher.
   */
  @RequiresApi(31)
  void requestBluetoothPermission(a<w_2> onSuccess,
      oa.l<? super BCUiError, w_2> onError);

  /**
   * The outcome is reported through onSuccess or onError, not returned.
   */
  void requestBluetooth(a<w_2> onSuccess, oa.l<? super BCUiError, w_2> onError);
}
