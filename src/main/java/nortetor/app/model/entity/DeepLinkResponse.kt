/*
 * Holds an immutable error code, message response and response code.
 */
package nortetor.app.model.entity

data class DeepLinkResponse(val ERRCODE: Int, val RESPONSE: MessageResponse, val RESPONSECODE: Int)
