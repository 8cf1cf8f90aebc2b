/*
 * Registration response whose user can only be assigned inside this class and stays null
 * otherwise.
 */
package com.galdemex.android.jobj

class RegisterWithDeviceResp : BaseResp() {
    var user: User? = null
    private set
}
