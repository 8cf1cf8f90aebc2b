/*
 * Login request carrying device, platform, package, language and test flag under "login".
 */
package com.galdemex.android.jobj

class LoginReq(val deviceId: String, val platform: String, val packageName: String, val lang: String, val test:Boolean) :
    BaseReq("login") {
}
