/*
 * Wraps a CountryCodeList as RESPONSE, extending BaseResponse.
 */
package nortetor.app.model.entity

data class CountryCodeListResponse(
    var RESPONSE: CountryCodeList
) : BaseResponse()
