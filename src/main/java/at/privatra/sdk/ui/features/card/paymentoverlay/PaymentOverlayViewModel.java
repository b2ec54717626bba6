/*
 * Holds a CompositeDisposable for subscriptions; after dispose, RxJava disposes anything later
 * added to it at once.
 */
package at.privatra.sdk.ui.features.card.paymentoverlay;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

public class PaymentOverlayViewModel {

  private final CompositeDisposable disposables = new CompositeDisposable();

  public void dispose() {
    disposables.dispose();
  }

  public final CompositeDisposable getDisposables() {
    return disposables;
  }
}
