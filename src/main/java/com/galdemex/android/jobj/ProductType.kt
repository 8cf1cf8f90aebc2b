/*
 * Product type codes 0 through 3, for comparison with the numeric Product.type.
 */
package com.galdemex.android.jobj

enum class ProductType(val value: Int) {
    subs_all(0),
    subs_month(1),
    subs_quarter(2),
    subs_year(3)
}
