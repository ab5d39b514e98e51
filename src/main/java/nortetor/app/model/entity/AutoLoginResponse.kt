/*
 * Carries the auto-login payload as mutable properties, mostly strings; MSG is the only nullable
 * one, so every other field must be supplied at construction.
 */
package nortetor.app.model.entity

data class AutoLoginResponse(
    var MSG: String?,
    var WEBVIEWURL: String,
    var MAXPHOTOADD: String,
    var COOKIERESET: String,
    var WEBVIEWNOTIFICATION: String,
    var GLASSBOXENABLE: String,
    var GLASSBOXEMEMBERINFO: GlassBoxMemberInfoAutoLogin,
    var CONTACTWTNUMBER:String,
    var CALLINGNUMBER:String,
    var PROFILEDEACTIVATESTATUS:String,
    var MSGERR:ProfileDeactivate
)
