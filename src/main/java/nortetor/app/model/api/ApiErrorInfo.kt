/*
 * Bundles a failed call's status code, response, error type and message.
 */
package nortetor.app.model.api

import retrofit2.Response

class ApiErrorInfo(var statusCode: Int, var response: Response<*>?, apiurl: String, var errorType: Int, error: String) {
    var errorMessage: String = error
}
