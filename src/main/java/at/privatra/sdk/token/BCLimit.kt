/*
 * A parcelable set of limits: an optional value limit, an optional velocity limit, and a
 * per-transaction integer. writeToParcel writes a 1 or 0 presence flag before each nullable nested
 * object and then per_tx. The Parcel constructor reads the same sequence, so both must change
 * together.
 */
package at.privatra.sdk.token

import android.os.Parcel
import android.os.Parcelable

data class BCLimit(
    val value: BCLimitValue?,
    val velocity: BCLimitVelocity?,
    val per_tx: Int
) : Parcelable {
    override fun describeContents(): Int = 0

    constructor(parcelIn: Parcel) : this(
        parcelIn.let {
            // A flag of 0 means the object was absent; any other value means the nested object's
            // fields follow immediately.
            if (it.readInt() == 0) {
                null
            } else {
                BCLimitValue.CREATOR.createFromParcel(it)
            }
        },
        parcelIn.let {
            if (it.readInt() == 0) {
                null
            } else {
                BCLimitVelocity.CREATOR.createFromParcel(it)
            }
        },
        parcelIn.readInt()
    )

    companion object CREATOR : Parcelable.Creator<BCLimit> {
        override fun createFromParcel(parcel: Parcel): BCLimit {
            return BCLimit(parcel)
        }

        override fun newArray(size: Int): Array<BCLimit?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        if (value != null) {
            out.writeInt(1)
            value.writeToParcel(out, flags)
        } else {
            out.writeInt(0)
        }
        if (velocity != null) {
            out.writeInt(1)
            velocity.writeToParcel(out, flags)
        } else {
            out.writeInt(0)
        }
        // Must stay after both nested blocks, or the constructor would read it as a flag.
        out.writeInt(per_tx)
    }
}
