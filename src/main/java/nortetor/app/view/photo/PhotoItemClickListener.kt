/*
 * Click handler that reports a folder tap to the folders adapter's listener with the RecyclerView,
 * the item's root view and its position.
 */
package nortetor.app.view.photo

import android.view.View

class PhotoItemClickListener(
    val adapter: GalleryFoldersAdapter,
    val holder: GalleryFoldersAdapter.VhGalleryFolder,
) : View.OnClickListener {
    override fun onClick(p0: View?) {
        // When listener is null the safe call skips the arguments too, so recyclerView!! is only
        // evaluated, and can only throw, when a listener exists.
        adapter.listener?.onViewPair(
            adapter.recyclerView!!,
            holder.binding.root,
            holder.adapterPosition,
        )
    }
}
