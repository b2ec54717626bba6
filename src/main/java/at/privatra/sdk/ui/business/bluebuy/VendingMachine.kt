/*
 * Carries a vending machine's id, title, optional product list and currency as a Parcelable, so it
 * can be passed between Android components. writeToParcel and the Parcel constructor must use the
 * same field order: id, title, a 0/1 flag for products followed by the size and each product, then
 * currency.
 */
package at.privatra.sdk.ui.business.bluebuy

import android.os.Parcel
import android.os.Parcelable
import at.privatra.sdk.bluetooth.BCVendingMachineProduct

data class VendingMachine(
    val id: String,
    val title: String,
    val products: List<BCVendingMachineProduct>? = null,
    val currency: String? = null
    ) : Parcelable {
    /**
     * id and title are read with !!, which matches writeToParcel always writing them as non-null
     * strings.
     */
    constructor(parcel: Parcel) : this(
        id = parcel.readString()!!,
        title = parcel.readString()!!,
        products = if (parcel.readInt() == 0) null else {
            // For example, three products are written as 1, 3 and then three parcelables, so after
            // the flag this reads 3 and loops three times.
            val size = parcel.readInt()
            val list = ArrayList<BCVendingMachineProduct?>(size)
            for (i in 0 until size) {
                list.add(parcel.readParcelable(VendingMachine::class.java.classLoader))
            }
            @Suppress("UNCHECKED_CAST")
            list as List<BCVendingMachineProduct>
        },
        currency = parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(id)
            writeString(title)
            if (products == null)
                writeInt(0)
            else {
                writeInt(1)
                writeInt(products.size)
                products.forEach {
                    writeParcelable(it, flags)
                }
            }
            writeString(currency)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds a Parcelable's creator through a static field named CREATOR, which this named
     * companion provides.
     */
    companion object CREATOR: Parcelable.Creator<VendingMachine> {
        override fun createFromParcel(parcel: Parcel): VendingMachine {
            return VendingMachine(parcel)
        }

        override fun newArray(size: Int): Array<VendingMachine?> {
            return arrayOfNulls(size)
        }
    }
}
