/*
 * Purchase-check request with device, platform and test flag, passing "check_purchase" to BaseReq.
 */
package com.galdemex.android.jobj

class CheckPurchaseReq(val deviceId: String, val platform: String, val test: Boolean) : BaseReq("check_purchase") {
}
