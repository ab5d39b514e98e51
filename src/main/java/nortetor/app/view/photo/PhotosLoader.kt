/*
 * Starts loading gallery albums as soon as an instance is constructed. It runs GalleryAlbumsLoader
 * with this instance, which gives it the context and callback, on the IO dispatcher.
 */
package nortetor.app.view.photo

import android.content.Context
import nortetor.app.model.entity.GalleryItem
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PhotosLoader(
    val context: Context,
    val callback: PhotosLoadCallback
) {

    /**
     * Result hook for the loaded albums; this class never calls it itself.
     */
    interface PhotosLoadCallback {
        fun onPhotosLoaded(photos: ArrayList<GalleryItem>)
    }

    init {
        GlobalScope.launch(Dispatchers.IO) { GalleryAlbumsLoader(this@PhotosLoader)(this) }
    }
}
