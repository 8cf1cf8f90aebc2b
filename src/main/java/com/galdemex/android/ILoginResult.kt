package com.galdemex.android

interface ILoginResult {
    /**
     * code [11]: web login result
     */
    fun onLogined(code: Int, data:String?)
}
