package at.privatra.sdk.ui.features.card.paymentoverlay;

import o9.a;

public class PaymentOverlayViewModel {

  private final a disposables = new a();

  /**
   * Releases everything held in disposables. The getter still returns this same instance
   * afterwards.
   */
  public void dispose$ui_release() {
    disposables.dispose();
  }

  public final a getDisposables$ui_release() {
    return disposables;
  }
}
