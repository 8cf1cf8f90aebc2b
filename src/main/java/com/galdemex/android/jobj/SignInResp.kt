/*
 * Sign-in reply: the user, set before any read, and subsLink.
 */
package com.galdemex.android.jobj

class SignInResp : BaseResp() {
    lateinit var user: User
    var subsLink: String = ""
}
