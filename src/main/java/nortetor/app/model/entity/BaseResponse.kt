package nortetor.app.model.entity

/**
 * Fields every server reply carries; the entity classes extend it (Kotlin and Java alike).
 */
open class BaseResponse {
    var RESPONSECODE: Int = 0
    var ERRCODE: Int = 0
    var MESSAGE: String? = null
}
