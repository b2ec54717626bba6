/*
 * A PinLength built from a length alone, passing null as the second constructor value.
 */
package at.privatra.sdk.ui.business.models;

public final class Other extends PinLength {

    public Other(int length) {
        super(length, null);
    }
}
