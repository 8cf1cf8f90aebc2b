/*
 * Exposes native actions to the SVIP page as the JavaScript object svipAndroid. Each method passes
 * the call to SVIPWeb, IAPHelper or SVIPInstance, and loadProducts, getUser and getApps return
 * their strings straight to the page. WebView runs these methods on a background thread, not the
 * UI thread.
 */
package com.galdemex.android

import android.webkit.JavascriptInterface
import com.galdemex.android.SVIPManager.SVIPInstance

class SVIPWebClient(private val web: SVIPWeb) {

    @JavascriptInterface
    fun quit() {
        web.quit()
    }

    @JavascriptInterface
    fun signIn() {
        SVIPInstance.getInstance().signIn()
    }

    @JavascriptInterface
    fun loadProducts(): String {
        return IAPHelper.getInstance().getProducts()
    }

    @JavascriptInterface
    fun getUser():String {
        return SVIPInstance.getInstance().getUserInfo()
    }

    @JavascriptInterface
    fun buy(productId:String) {
        SVIPInstance.getInstance().purchase(productId)
    }

    @JavascriptInterface
    fun logout() {
        SVIPInstance.getInstance().logout()
    }

    @JavascriptInterface
    fun getApps(): String {
        return SVIPInstance.getInstance().getApps()
    }

    @JavascriptInterface
    fun install(pack:String) {
        web.install(pack)
    }

    @JavascriptInterface
    fun launch(pack:String) {
        web.launchApp(pack)
    }

    @JavascriptInterface
    fun onWebSigned(data:String) {
        // Web sign-ins are reported with code 11, the web login code noted on ILoginResult.
        SVIPInstance.getInstance().onLogined(11, data)
    }

    @JavascriptInterface
    fun cancelAccount() {
        SVIPInstance.getInstance().cancelAccount()
    }

}
