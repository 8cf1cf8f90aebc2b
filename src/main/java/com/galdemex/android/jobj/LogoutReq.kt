/*
 * Logout request with device, platform and test flag, passing "logout" to BaseReq.
 */
package com.galdemex.android.jobj

class LogoutReq(val deviceId: String, val platform: String, val test: Boolean) : BaseReq("logout") {
}
