/*
 * Records one photo's Uri plus selected and uploaded flags and makes it Parcelable. writeToParcel
 * writes the Uri, then each flag as a single byte, and the Parcel constructor reads them back in
 * that same order, so changing one side requires changing the other.
 */
package nortetor.app.model.entity

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class PhotoUpload(): Parcelable {
    var sdcardPath: Uri?=null// sd card full file  path
    var isSeleted: Boolean = false// to check seleted or not
    var isUploaded: Boolean = false// to check upload  or not

    constructor(parcel: Parcel) : this() {
        sdcardPath = parcel.readParcelable(Uri::class.java.classLoader)
        // Any nonzero byte counts as true, while writeToParcel only ever writes 1 or 0.
        isSeleted = parcel.readByte() != 0.toByte()
        isUploaded = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(sdcardPath, flags)
        parcel.writeByte(if (isSeleted) 1 else 0)
        parcel.writeByte(if (isUploaded) 1 else 0)
    }

    override fun describeContents(): Int {
return  0
    }

    companion object CREATOR : Parcelable.Creator<PhotoUpload> {
        override fun createFromParcel(parcel: Parcel): PhotoUpload {
            return PhotoUpload(parcel)
        }

        override fun newArray(size: Int): Array<PhotoUpload?> {
            return arrayOfNulls(size)
        }
    }


}
