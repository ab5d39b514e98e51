/*
 * Wraps an AutoLoginResponse with two string fields, extending BaseResponse.
 */
package nortetor.app.model.entity

data class AutoLoginParser(
    var RESPONSE: AutoLoginResponse,
    var RTN: String,
    var ATN: String
) : BaseResponse()
