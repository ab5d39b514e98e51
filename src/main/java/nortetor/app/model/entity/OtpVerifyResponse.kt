/*
 * Carries an OTP verification result with one nullable message and a nested member-info object.
 */
package nortetor.app.model.entity

data class OtpVerifyResponse(
    var MSG: String?,
    var WEBVIEWURL: String,
    var MAXPHOTOADD: String,
    var COOKIERESET: String,
    var GLASSBOXEMEMBERINFO: GlassBoxMemberInfoOtp
) {
    /**
     * The nested member info is printed through its own toString.
     */
    override fun toString(): String {
        return "OTPVerifyResponse(MSG=$MSG, WEBVIEWURL=$WEBVIEWURL, MAXPHOTOADD=$MAXPHOTOADD, COOKIERESET=$COOKIERESET, GLASSBOXEMEMBERINFO=$GLASSBOXEMEMBERINFO)"
    }
}
