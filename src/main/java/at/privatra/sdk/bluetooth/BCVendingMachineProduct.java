/*
 * Declares a vending machine product that travels in Android Parcels, and the interface's CREATOR
 * rebuilds every parcelled product as a BCVendingMachineProductImpl.
 */
package at.privatra.sdk.bluetooth;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A product of a BCVendingMachine; its price is getAmount() units and getAmountDecimal() hundredths.
 */
public interface BCVendingMachineProduct extends Parcelable {

    Parcelable.Creator<BCVendingMachineProduct> CREATOR = new Parcelable.Creator<BCVendingMachineProduct>() {
        @Override
        public BCVendingMachineProduct createFromParcel(Parcel in) {
            return new BCVendingMachineProductImpl(in);
        }

        @Override
        public BCVendingMachineProduct[] newArray(int size) {
            // newArray must return an array of the interface type with the requested length, which
            // Parcel uses when it reads arrays of products.
            return new BCVendingMachineProduct[size];
        }
    };

    int getUniqueId();

    String getName();

    int getAmount();

    int getAmountDecimal();

    String getImageUrl();
}
