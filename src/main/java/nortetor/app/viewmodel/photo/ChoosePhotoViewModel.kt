package nortetor.app.viewmodel.photo

import nortetor.app.model.entity.PhotoUpload
import nortetor.app.view.photo.ChoosePhotoActivity

/**
 * View model of ChoosePhotoActivity: the photos of the chosen album, with their selection.
 */
class ChoosePhotoViewModel(val activity: ChoosePhotoActivity) {
    var photoList: ArrayList<PhotoUpload>? = null
}
