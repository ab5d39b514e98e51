/*
 * Holds the fields of the OTP reply as strings, plus a ProfileDeactivate under MSGERR. Only
 * MATRIID, OTPLIMIT and GLASSBOXENABLE may be null; the rest must be given non-null values. The
 * overridden toString prints all eleven fields.
 */
package nortetor.app.model.entity

data class GetOtpResponse(
    var MATRIID:String?,
    var WEBVIEWURL:String,
    var LOGINFLAG:String,
    var MSG:String,
    var MAXPHOTOADD:String,
    var OTPLIMIT:String?,
    var GLASSBOXENABLE:String?,
    var CONTACTWTNUMBER:String,
    var CALLINGNUMBER:String,
    var PROFILEDEACTIVATESTATUS:String,
    var MSGERR: ProfileDeactivate
){
    override fun toString(): String {
        return "GetOTPResponse(MATRIID=$MATRIID, WEBVIEWURL=$WEBVIEWURL, LOGINFLAG=$LOGINFLAG, MSG=$MSG, MAXPHOTOADD=$MAXPHOTOADD, OTPLIMIT=$OTPLIMIT, GLASSBOXENABLE=$GLASSBOXENABLE, CONTACTWTNUMBER=$CONTACTWTNUMBER, CALLINGNUMBER=$CALLINGNUMBER, PROFILEDEACTIVATESTATUS=$PROFILEDEACTIVATESTATUS, MSGERR=$MSGERR)"
    }
}
