/*
 * Four integer limits parcelled as plain ints in declaration order. The constructor and
 * writeToParcel must keep the same order, or values land in the wrong fields.
 */
package at.privatra.sdk.token

import android.os.Parcel
import android.os.Parcelable

data class BCLimitValue(
    val p1w: Int,
    val p1d: Int,
    val p4d: Int,
    val p10d: Int
) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * Reads p1w, p1d, p4d, p10d in the order writeToParcel writes them.
     */
    constructor(parcelIn: Parcel) : this(parcelIn.readInt(), parcelIn.readInt(), parcelIn.readInt(), parcelIn.readInt())

    companion object CREATOR : Parcelable.Creator<BCLimitValue> {
        override fun createFromParcel(parcel: Parcel): BCLimitValue {
            return BCLimitValue(parcel)
        }

        override fun newArray(size: Int): Array<BCLimitValue?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(p1w)
        out.writeInt(p1d)
        out.writeInt(p4d)
        out.writeInt(p10d)
    }
}
