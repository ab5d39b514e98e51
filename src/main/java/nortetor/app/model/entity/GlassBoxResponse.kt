/*
 * Wraps one integer flag, which is read-only once the object is built.
 */
package nortetor.app.model.entity

data class GlassBoxResponse (
    val GLASSBOXFLAG: Int
)
