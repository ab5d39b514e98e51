/*
 * Holds two integer and two string fields, all required and non-null.
 */
package nortetor.app.model.entity

data class Item(
    var COUNTRYKEY: Int,
    var VALUE: String,
    var CCODE: Int,
    var FLAGIMG: String
)
