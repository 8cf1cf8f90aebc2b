/*
 * Shared response base with a numeric code; reading msg throws until it is assigned.
 */
package com.galdemex.android.jobj

open class BaseResp {
    var code: Int = 0
    lateinit var msg: String
}
