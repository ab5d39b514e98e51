/*
 * Holds a photo's ID, URL and path, and extends BaseResponse.
 */
package nortetor.app.model.entity

data class ProfilePhotoParser(
    var PHOTOID: String,
    var PHOTOURL: String,
    var PATH: String
) : BaseResponse() {
    /**
     * Prints only these three constructor fields.
     */
    override fun toString(): String {
        return "ProfilePhotoParser(PHOTOID=$PHOTOID, PHOTOURL=$PHOTOURL, PATH=$PATH)"
    }
}
