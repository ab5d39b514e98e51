/*
 * Pairs a mutable list of Item entries with an integer CCODE.
 */
package nortetor.app.model.entity

data class CountryCodeList(var TOPCOUNTRYLIST: ArrayList<Item>, var CCODE: Int)
