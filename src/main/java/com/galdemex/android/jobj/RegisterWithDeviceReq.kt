/*
 * Device registration request with device id and platform, passing "create_with_device" to
 * BaseReq.
 */
package com.galdemex.android.jobj

class RegisterWithDeviceReq(val deviceId: String, val platform: String) : BaseReq("create_with_device") {
}
