/*
 * Describes one vending machine product, built from a JSON object or restored from an Android
 * Parcel, with its price split into whole and fractional units.
 */
package at.privatra.sdk.bluetooth;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

class BCVendingMachineProductImpl implements BCVendingMachineProduct, Parcelable {

    /**
     * Filled from the JSON "id" key.
     */
    private int uniqueId;
    private String name;
    private int amount;
    private int amountDecimal;
    private String imageUrl;

    protected BCVendingMachineProductImpl() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields are written in the order the Parcel constructor reads them back, so the two must stay
     * in step.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.uniqueId);
        dest.writeString(this.name);
        dest.writeInt(this.amount);
        dest.writeInt(this.amountDecimal);
        dest.writeString(this.imageUrl);
    }

    /**
     * Absent or JSON null keys leave the field at 0 or null. The price comes from "euro" and
     * "euro_cent", so values 1 and 50 give amount 1 and amountDecimal 50.
     */
    protected BCVendingMachineProductImpl(JSONObject productJSON) throws JSONException {
        if (!productJSON.isNull("id")) {
            uniqueId = productJSON.getInt("id");
        }
        if (!productJSON.isNull("name")) {
            name = productJSON.getString("name");
        }
        if (!productJSON.isNull("euro")) {
            amount = productJSON.getInt("euro");
        }
        if (!productJSON.isNull("euro_cent")) {
            amountDecimal = productJSON.getInt("euro_cent");
        }
        if (!productJSON.isNull("image_url")) {
            imageUrl = productJSON.getString("image_url");
        }
    }

    protected BCVendingMachineProductImpl(Parcel in) {
        this.uniqueId = in.readInt();
        this.name = in.readString();
        this.amount = in.readInt();
        this.amountDecimal = in.readInt();
        this.imageUrl = in.readString();
    }

    @Override
    public int getAmountDecimal() {
        return amountDecimal;
    }

    @Override
    public int getAmount() {
        return amount;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getUniqueId() {
        return uniqueId;
    }
}
