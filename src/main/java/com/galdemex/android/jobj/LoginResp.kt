/*
 * Login response; reading user, apps or app throws if the payload left them unset.
 */
package com.galdemex.android.jobj

class LoginResp : BaseResp() {
    var subsLink: String = ""
    lateinit var user: User
    lateinit var apps: Array<Array<App>>
    lateinit var app: AppInfo
}
