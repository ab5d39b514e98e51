/*
 * Pairs integer error and response codes with a GlassBoxResponse body; toString lists all three.
 */
package nortetor.app.model.entity

data class GlassBoxFlagResponse(
	val ERRCODE: Int,
	val RESPONSE: GlassBoxResponse,
	val RESPONSECODE: Int
) {
	override fun toString(): String {
		return "GlassBoxFlagResponse(ERRCODE=$ERRCODE, RESPONSE=$RESPONSE, RESPONSECODE=$RESPONSECODE)"
	}
}
