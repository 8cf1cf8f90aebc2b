package com.galdemex.android.jobj

class CheckPurchaseResp : BaseResp() {
    /**
     * Null while the gateway has no user for the device.
     */
    var user: User? = null
    /**
     * Starts empty rather than null, so it can be read unchecked.
     */
    var subsLink: String = ""
}
