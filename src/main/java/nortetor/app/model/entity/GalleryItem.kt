/*
 * Holds one gallery bucket entry (id, name, date, data path, Uri and a count) and moves it through
 * Android Parcels. writeToParcel writes the six fields in a fixed order, and the Parcel
 * constructor, reached through CREATOR, reads them back in that same order.
 */
package nortetor.app.model.entity

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

/**
 * This GalleryItem model class is used store bucketId,bucketName,dateTaken
 * */

class GalleryItem() : Parcelable {
    var bucketId: Long = 0
    var bucketName: String? = null
    var dateTaken: String? = null
    var data: String? = null
    var dataUri: Uri? = null
    var totalCount = 0

    companion object {

        @JvmField
        val CREATOR: GalleryItemCreator = GalleryItemCreator()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(bucketId)
        parcel.writeString(bucketName)
        parcel.writeString(dateTaken)
        parcel.writeString(data)
        parcel.writeParcelable(dataUri, flags)
        parcel.writeInt(totalCount)
    }

    class GalleryItemCreator internal constructor() : Parcelable.Creator<GalleryItem> {
        override fun createFromParcel(parcel: Parcel): GalleryItem {
            return GalleryItem(parcel)
        }

        override fun newArray(size: Int): Array<GalleryItem?> {
            return arrayOfNulls(size)
        }

    }

    /**
     * Reads must follow the order used in writeToParcel exactly; swapping any two would shift
     * every later value into the wrong field.
     */
    constructor(parcel: Parcel):this(){
        parcel.apply {
            bucketId = readLong()
            bucketName = readString()
            dateTaken = readString()
            data = readString()
            dataUri = readParcelable(Uri::class.java.classLoader)
            totalCount = readInt()
        }
    }
}
