/*
 * A separate type with the same seven string fields as the auto-login class; the two share no
 * declared supertype.
 */
package nortetor.app.model.entity

data class GlassBoxMemberInfoOtp(
    var AGE: String,
    var RESIDENTIAL: String,
    var PROFILECREATEDBY: String,
    var MEMBERSINCEDAY: String,
    var PROFILEFROM: String,
    var MEMBERSHIPTYPE: String,
    var GENDER: String,
)
