/*
 * Carries an upload reply's message text and three integer codes.
 */
package nortetor.app.model.entity

data class TrustBadgeUploadParser(
    var MESSAGETEXT: String) : BaseResponse() {

    /**
     * These are body properties, so equals, hashCode and copy ignore all three codes, which start
     * at zero.
     */
    var EKYCSTATUS:Int = 0
    var ERRCODEB:Int = 0
    var ERRCODEF:Int = 0

    override fun toString(): String {
        return "TrustBadgeUploadParser(MESSAGETEXT=$MESSAGETEXT)"
    }

}
