/*
 * Sign-in request carrying a token plus device, platform and test flag under "signin".
 */
package com.galdemex.android.jobj

class SignInReq(val token: String, val deviceId: String, val platform: String, val test:Boolean) : BaseReq("signin") {
}
