/*
 * Adds a nested OtpVerifyResponse and two strings to BaseResponse; generated equality compares
 * only these three.
 */
package nortetor.app.model.entity

data class OTPVerifyParser(
    var RESPONSE: OtpVerifyResponse,
    var RTN: String,
    var ATN: String
): BaseResponse()
