/*
 * Account-cancellation request with device, platform and test flag, passing "cancel_account" to
 * BaseReq.
 */
package com.galdemex.android.jobj

class CancelAccountReq(val deviceId: String, val platform: String, val test: Boolean) : BaseReq("cancel_account") {
}
