/*
 * Shows the SVIP web page in a WebView laid over an activity and links it to native code. init
 * must run first: it inflates the layout, sets up the WebView, sends links outside the allowed
 * hosts to other apps and exposes SVIPWebClient to JavaScript as svipAndroid. show attaches the
 * view and loads the page once, and quit detaches it and tells SVIPInstance. Native results such
 * as sign-in and purchases reach the page through functions under callJS.
 */
package com.galdemex.android

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.galdemex.android.SVIPManager.SVIPInstance
import org.json.JSONObject

class SVIPWeb() {

    /**
     * Set only by init; any other method called before init throws, because reading an unset
     * lateinit field fails.
     */
    private lateinit var activity:Activity
    /**
     * Lets show load the page only once; it is never reset, so a later show keeps the loaded page
     * and its state.
     */
    private var pageLoaded = false
    private lateinit var webView: WebView
    private lateinit var loadingBar:ProgressBar
    private lateinit var rootView: View

    fun init(activity: Activity) {
        this.activity = activity
        val inflater = activity.layoutInflater
        // Inflated with no parent, so show can attach it to the activity content and quit can
        // detach it.
        rootView = inflater.inflate(R.layout.web, null)

        webView = rootView.findViewById(R.id.svip_web)
        loadingBar = rootView.findViewById<ProgressBar>(R.id.web_loading)

        webView.settings.javaScriptEnabled = true
        webView.settings.allowContentAccess = true
        webView.settings.setSupportMultipleWindows(true)
        // Requests carry the system http.agent value with the marker text joined straight after
        // it; !! throws if that property is unset.
        webView.settings.userAgentString = System.getProperty("http.agent")!! + "papo svip"

        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        webView.webViewClient = object: WebViewClient() {
            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                println("http error $errorResponse")
                super.onReceivedHttpError(view, request, errorResponse)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                println("normal error $error")
                super.onReceivedError(view, request, error)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                println("try load ${request?.url?.host}")
                // Anything outside the trusted https hosts is handed to an external app
                if (request != null
                    && ((request.url.host != "uc.members.example" && request.url.host != "dev.members.example") || request.url.scheme != "https")
                ) {
                    val intent = Intent(Intent.ACTION_VIEW, request.url)
                    // A scheme that no installed app handles drops the link.
                    try {
                        view?.context?.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                    }
                    // Returning true cancels the load here, so the view stays on its current page
                    // whether or not another app took the link.
                    return true
                }
                // A null request, or an https request to either allowed host, falls through to the
                // default handling, which loads it in this view.
                return super.shouldOverrideUrlLoading(view, request)
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onJsAlert(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {

                return super.onJsAlert(view, url, message, result)
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Nothing here makes the bar visible again, so later navigations show no progress.
                if (newProgress == 100) {
                    loadingBar.visibility = View.GONE
                }
                println("webpage progress $newProgress")
            }

            override fun onConsoleMessage(msg: ConsoleMessage?): Boolean {
                println("webview console ${msg?.message()}")
                return super.onConsoleMessage(msg)
            }
        }

        // The bridge holds this SVIPWeb, so page calls such as quit, install and launch come back
        // here.
        val client = SVIPWebClient(this)
        webView.addJavascriptInterface(client, "svipAndroid")
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
    }

    private fun callJS(methodName:String, param:String) {
        // JSONObject.quote wraps param in double quotes and escapes it, so code 3 reaches the page
        // as callJS.onPurchaseFailed("3"), a string and not a number. The script result is
        // ignored, and callers must be on the UI thread, as WebView requires.
        webView.evaluateJavascript("javascript:$methodName(${JSONObject.quote(param)})") {

        }
    }

    fun onSignInResult(data:String) {
        callJS("callJS.onSignInResult", data)
    }

    fun onLogout() {
        callJS("callJS.onLogout", "")
    }

    fun onPurchaseFailed(code:Int) {
        callJS("callJS.onPurchaseFailed", code.toString())
    }

    fun onPurchased() {
        callJS("callJS.onPurchased", "")
    }

    fun show() {
        // Views can only be changed on the UI thread, so show can be called from any thread.
        this.activity.runOnUiThread {
            // The root view is added only while it has no parent, so a second show keeps it.
            if (rootView.parent == null) {
                this.activity.addContentView(
                    rootView, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                )
            }

            if (!pageLoaded) {
                pageLoaded = true
                // Only the first show loads the page; a quit followed by another show brings back
                // the same page.
                webView.loadUrl("https://uc.members.example/svip/#v=2")
            }
        }
    }

    fun quit() {
        this.activity.runOnUiThread {
            // A view that was never shown or is already removed has no parent to leave.
            val parent = rootView.parent as ViewGroup?
            parent?.removeView(rootView)
        }

        // The view is removed later on the UI thread, but onQuit runs at once on the calling
        // thread, so it can run before the view is gone.
        SVIPInstance.getInstance().onQuit()
    }

    fun install(pack:String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("market://details?id=$pack")
        intent.setPackage("com.android.vending")
        // Without the Play Store app the link is dropped.
        try {
            this.activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
    }

    fun launchApp(pack:String) {
        // Null for a package that is not installed or has no launcher activity; nothing is started
        // then.
        val intent = this.activity.packageManager.getLaunchIntentForPackage(pack)
        intent?.let {
            this.activity.startActivity(it)
        }
    }
    
}
