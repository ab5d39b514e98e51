/*
 * Groups seven mutable string fields in one value; the generated equality and copy cover all
 * seven.
 */
package nortetor.app.model.entity

data class GlassBoxMemberInfoAutoLogin(
    var AGE: String,
    var RESIDENTIAL: String,
    var PROFILECREATEDBY: String,
    var MEMBERSINCEDAY: String,
    var PROFILEFROM: String,
    var MEMBERSHIPTYPE: String,
    var GENDER: String,
)
