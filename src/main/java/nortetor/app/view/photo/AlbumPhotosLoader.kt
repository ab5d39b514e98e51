/*
 * Loads the images of one gallery bucket as PhotoUpload items and hands them to a callback. The
 * work starts in the constructor. A coroutine on the IO dispatcher queries MediaStore for images
 * whose bucket display name equals bucketName, newest DATE_TAKEN first, and turns each row id into
 * a content Uri. The callback runs on that background thread, so receivers that touch views must
 * switch to the main thread themselves.
 */
package nortetor.app.view.photo

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import nortetor.app.model.entity.PhotoUpload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

class AlbumPhotosLoader(val context: Context, val bucketName: String?, val callback: PhotosLoadedCallback) {

    interface PhotosLoadedCallback {
        fun onPhotosLoaded(photos: ArrayList<PhotoUpload>)
    }

    init {
        GlobalScope.launch (Dispatchers.IO){
            val result = async {
                // A null bucketName skips the query and yields an empty list.
                if (bucketName != null)
                {
                    var cursor: Cursor? = null
                    try {
                        val photosList = ArrayList<PhotoUpload>()

                        cursor = context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            null,
                            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + "=?", arrayOf(bucketName),
                            MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC")

                        if (cursor != null) {
                            if (cursor.count > 0) {
                                while (cursor.moveToNext()) {
                                    val photoUpload = PhotoUpload()
                                    val imageId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID))
                                    // The stored value is a content Uri, not a file path; for
                                    // example, id 42 gives the images content Uri with /42
                                    // appended.
                                    photoUpload.sdcardPath = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId.toString())
                                    photosList.add(photoUpload)
                                }
                            }
                            cursor.close()
                        }
                        photosList
                    } catch (e: Exception) {
                        cursor?.close()
                        // Any query or column failure yields null, which the callback line turns
                        // into an empty list.
                        null
                    }
                } else
                    ArrayList<PhotoUpload>()
            }
            // awaitAll on a single deferred returns a one-element list, so index 0 is this
            // loader's result.
            callback.onPhotosLoaded(awaitAll(result)[0] ?: ArrayList())
        }

    }
}
