/*
 * Builds the list of gallery albums and reports it through the PhotosLoader's callback. Invoking
 * the loader with a scope starts an async query over all MediaStore images and then suspends until
 * it finishes, so it must be called from a coroutine. The callback runs in the caller's context.
 * Each album entry keeps the first row seen for its bucket, which, given the sort order, is that
 * bucket's newest image.
 */
package nortetor.app.view.photo

import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import nortetor.app.common.AppUtils
import nortetor.app.model.entity.GalleryItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

class GalleryAlbumsLoader(private val task: PhotosLoader) {

    // Builds one entry per image bucket, newest images first
    suspend operator fun invoke(scope: CoroutineScope) {
        val result = scope.async {
            val galleryList = ArrayList<GalleryItem>()
            val folders = ArrayList<String>()
            val context = task.context
            var cursor: Cursor? = null
            try {
                val projection = arrayOf(MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_ADDED)
                cursor = context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC")
                if (cursor != null && cursor.moveToFirst()) {
                    val columnDate: Int = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED)
                    val columnId: Int = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID)
                    val columnTitle: Int = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME)

                    do {
                        val id = cursor.getLong(columnId)
                        val subFolder = cursor.getString(columnTitle)
                        val subDate = cursor.getString(columnDate)
                        // Rows with a null bucket name are left out.
                        subFolder?.let {
                            // folders records bucket names already seen, so later rows of a bucket
                            // are skipped; for example, rows A, B, A give two entries.
                            if (!folders.contains(it)) {
                                galleryList.add(GalleryItem().apply {
                                    this.bucketName = it
                                    this.dateTaken = subDate
                                    // totalCount is obtained separately through AppUtils for each
                                    // new bucket name.
                                    this.totalCount = AppUtils.countGalleryImages(context, it)
                                    this.dataUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id.toString())
                                })
                            }
                            folders.add(it)
                        }
                    } while (cursor.moveToNext())
                }
            } catch (e: Exception) {
                // A failure keeps whatever albums were built before it, and the finally block
                // closes the cursor in every case.
                e.printStackTrace()
            } finally {
                cursor?.close()
            }
            galleryList
        }
        task.callback.onPhotosLoaded(awaitAll(result)[0] ?: ArrayList())
    }
}
