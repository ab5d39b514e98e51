/*
 * Wraps a GetOtpResponse as the RESPONSE field of a BaseResponse subtype.
 */
package nortetor.app.model.entity

data class GetOtpParser(
    var RESPONSE: GetOtpResponse
):BaseResponse(){
    override fun toString(): String {
        return "GetOTPParser(RESPONSE=$RESPONSE)"
    }
}
