/*
 * Named response codes for comparison with BaseResp.code, where OK is 0.
 */
package com.galdemex.android.jobj

enum class RespCode(val value: Int) {
    OK(0),
    ParamRequired(1),
    DBErr(2),
    Unhandled(9999)
}
