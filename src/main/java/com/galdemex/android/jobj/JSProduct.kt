/*
 * Immutable product description: id, period, numeric unit, and current and original prices as
 * strings.
 */
package com.galdemex.android.jobj

class JSProduct(val id: String, val period: String, val unit: Int, val curPrice: String, val originPrice: String) {
}
