/*
 * Holds a response's ID, message type and common data as three read-only strings.
 */
package nortetor.app.model.entity

data class MessageResponse(
    val ID: String,
    val MSGTYPE: String,
    val COMMONDATA: String
) {
    override fun toString(): String {
        return "RESPONSE(ID=$ID, MSGTYPE=$MSGTYPE, COMMONDATA=$COMMONDATA)"
    }
}
