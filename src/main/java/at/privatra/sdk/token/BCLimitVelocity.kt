/*
 * Two integer limits parcelled as plain ints; the reading constructor and writeToParcel must keep
 * p1h before p1d.
 */
package at.privatra.sdk.token

import android.os.Parcel
import android.os.Parcelable

data class BCLimitVelocity(
    val p1h: Int,
    val p1d: Int
) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * Argument evaluation order gives p1h first, then p1d, matching the write order.
     */
    constructor(parcelIn: Parcel) : this(parcelIn.readInt(), parcelIn.readInt())

    companion object CREATOR : Parcelable.Creator<BCLimitVelocity> {
        override fun createFromParcel(parcel: Parcel): BCLimitVelocity {
            return BCLimitVelocity(parcel)
        }

        override fun newArray(size: Int): Array<BCLimitVelocity?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(p1h)
        out.writeInt(p1d)
    }
}
