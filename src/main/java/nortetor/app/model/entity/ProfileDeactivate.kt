/*
 * Holds four mutable strings, TITLE, BODY, CTA and WCTA, as one value object.
 */
package nortetor.app.model.entity

data class ProfileDeactivate(
    var TITLE: String,
    var BODY: String,
    var CTA: String,
    var WCTA: String) {
    override fun toString(): String {
        return "ProfileDeactivate(TITLE=$TITLE, BODY=$BODY, CTA=$CTA, WCTA=$WCTA)"
    }
}
