/*
 * Keeps one process-wide manager that logs the device in to a JSON gateway, holds the returned
 * user and app status, and reports changes to registered listeners and to a web page. init must
 * run first: it stores the activity, builds the SVIPWeb on the UI thread and fetches a device id,
 * and the id callback sends the login request. Most other methods dereference activity, user,
 * deviceId or web, so they assume that step has filled them. Every server call goes through
 * postJSON, whose OkHttp callbacks run on a background thread, so results reach the page through
 * runOnUiThread. Purchases, sign-in and logout all write the shared user field, and onUserChanged
 * notifies listeners only when the derived membership flag flips.
 */
package com.galdemex.android

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

import com.auth0.jwt.JWT
import com.auth0.jwt.exceptions.JWTDecodeException
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.galdemex.android.jobj.App
import com.galdemex.android.jobj.AppInfo
import com.galdemex.android.jobj.AppStatus
import com.galdemex.android.jobj.BindPurchaseReq
import com.galdemex.android.jobj.BindPurchaseResp
import com.galdemex.android.jobj.CancelAccountReq
import com.galdemex.android.jobj.CheckPurchaseReq
import com.galdemex.android.jobj.CheckPurchaseResp
import com.galdemex.android.jobj.LoginReq
import com.galdemex.android.jobj.LoginResp
import com.galdemex.android.jobj.LogoutReq
import com.galdemex.android.jobj.RegisterWithDeviceReq
import com.galdemex.android.jobj.RegisterWithDeviceResp
import com.galdemex.android.jobj.RespCode
import com.galdemex.android.jobj.SignInReq
import com.galdemex.android.jobj.SignInResp
import com.galdemex.android.jobj.User

import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Implements ILoginResult so that init can register it with SignUseCredential, which then delivers
 * credential sign-in results to onLogined.
 */
class SVIPManager : ILoginResult {

    companion object SVIPInstance {
        /**
         * Minimum Play services version that checkAPI requires; below it, signIn shows the upgrade
         * dialog instead of starting sign-in.
         */
        const val GPSSdkMinVersion = 230815045
        /** Attempt count that ends purchase polling. */
        const val MaxCheckPurchase = 5
        /**
         * Sent as the platform field in the login, check-purchase, logout, cancel, register and
         * sign-in requests.
         */
        const val PLATFORM = "Google"
        /** The gateway URL; the system property `svip.server` points it elsewhere. */
        val SERVER: String get() = System.getProperty("svip.server", "https://svip-gateway.example/svip/gateway.do")

        /**
         * JvmStatic lets Java callers write SVIPManager.getInstance() and get the instance held by
         * InstanceHelper.
         */
        @JvmStatic
        fun getInstance(): SVIPManager {
            return InstanceHelper.sSingle
        }
    }

    /**
     * Holder whose initialization creates the shared manager on first access.
     */
    object InstanceHelper {
        var sSingle: SVIPManager = SVIPManager()
    }

    private val clients = mutableListOf<ISVIPClient>()
    /**
     * Last membership value that listeners were told about; onUserChanged compares against it.
     */
    private var isSVIP = false
    private var inited = false
    private var isTest = false
    private lateinit var activity: Activity
    lateinit var user: User
    lateinit var appInfo: AppInfo
    lateinit var idToken: String
    lateinit var deviceId: String
    internal lateinit var web: SVIPWeb
    /**
     * Subscription management URL taken from login, sign-in or check-purchase replies; purchase
     * opens it for users who are already subscribed.
     */
    private var subsLink = ""
    /**
     * Nested app lists from the login reply; their installed flags are set locally before getApps
     * serializes them.
     */
    private lateinit var apps: Array<Array<App>>
    /**
     * Remembered so that a purchase interrupted by device registration can resume with the same
     * product.
     */
    private var currentProductId = ""

    /**
     * Number of check-purchase requests sent since the last onPurchased; retryCheckPurchase stops
     * polling at MaxCheckPurchase.
     */
    private var checkPurchaseCount = 0


    /**
     * False until a login reply has assigned appInfo.
     */
    val isAppInSVIP: Boolean get() {
        return this::appInfo.isInitialized && appInfo.statusKey == AppStatus.Active
    }

    val isUserSVIP: Boolean get() {
        return this::user.isInitialized && !user.isExpired
    }

    fun addListener(client: ISVIPClient) {
        clients.add(client)
    }

    fun removeListener(client: ISVIPClient) {
        clients.remove(client)
    }

    /**
     * Example: isSVIP is false and the new user is unexpired, so the flag becomes true and each
     * client hears once; a second call with the same state returns early.
     */
    private fun onUserChanged() {
        if (isSVIP == isUserSVIP) {
            return
        }
        isSVIP = isUserSVIP
        clients.forEach {
            it.onUserStatusChanged()
        }

    }


    /**
     * Reads activity, so it needs init to have run.
     */
    private fun checkAPI(): Boolean {
        val api = GoogleApiAvailability.getInstance()
        return api.isGooglePlayServicesAvailable(activity, GPSSdkMinVersion) == ConnectionResult.SUCCESS
    }

    private fun install(pack: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("market://details?id=$pack")
        intent.setPackage("com.android.vending");
        // Without the Play Store app the link is dropped.
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
    }

    /**
     * Only the first call has any effect; later calls keep the original activity and test flag.
     * inited is set before the asynchronous work starts.
     */
    fun init(activity: Activity, test : Boolean) {
        if (inited) {
            return
        }
        isTest = test
        inited = true
        this.activity = activity

        // web is assigned only when this posted block runs, so anything that touches web depends
        // on it having run.
        activity.runOnUiThread {
            web = SVIPWeb()
            web.init(activity)
        }

        // After this registration, credential results arrive in onLogined.
        SignUseCredential.Ins.getInstance().addClient(this)

        // fetch the device id, then try login
        AppIdTool.fetchID(activity, object : IFetchAppIDResponse {
            override fun onGotAppId(scope: Int, id: String) {
                deviceId = id
                if (isTest) {
                    println("$scope id $id")
                }
                tryLogin(id, activity.applicationContext.packageName)
            }
        })
    }

    /**
     * Returns "[]" until an active-app login has stored apps; that same branch stores user first,
     * so user is set whenever apps is.
     */
    fun getUserInfo(): String {
        if (!this::apps.isInitialized) {
            return "[]"
        }
        return Gson().toJson(user)
    }

    /**
     * Builds a new client for each request with a 5-second read timeout; enqueue returns at once
     * and the callback runs later on an OkHttp thread.
     */
    private fun postJSON(content: String, callback: Callback) {
        val client = OkHttpClient.Builder().readTimeout(5, TimeUnit.SECONDS).build()
        val body = content.toRequestBody("application/json".toMediaType())
        val req = Request.Builder()
            .url(SERVER)
            .post(body)
            .build()
        client.newCall(req).enqueue(callback)
    }

    /**
     * Bare language code, such as "en", sent with the login request.
     */
    private val locale: String get() {
        return Locale.getDefault().language
    }

    /**
     * An empty id or package name sends nothing, and listeners never get onInitialized.
     */
    private fun tryLogin(deviceId: String, packName: String) {
        if (deviceId == "" || packName == "") {
            return
        }
        val reqData = LoginReq(deviceId, PLATFORM, packName, locale, isTest)
        val content = Gson().toJson(reqData, LoginReq::class.java)
        postJSON(content, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                println(e.stackTrace.toString())
                // As for a malformed response: the app counts as not active, and init has finished.
                appInfo = AppInfo()
                clients.forEach {
                    it.onInitialized()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                parseLoginResp(response)
            }
        })
    }

    fun showWeb() {
        web.show()
    }

    /**
     * Serializes the nested arrays with the installed flags that checkAppInstallStatus wrote.
     */
    fun getApps(): String {
        if (!this::apps.isInitialized) {
            return "[]"
        }
        return Gson().toJson(apps)
    }

    /**
     * Runs on the network callback thread, before listeners are notified, so getApps never sees
     * unset flags once login has finished.
     */
    private fun checkAppInstallStatus() {
        apps.forEach { arr ->
            arr.forEach {
                it.installed = isAppInstalled(it.package_name)
            }
        }
    }

    /**
     * A package counts as installed exactly when the package manager can resolve its
     * ApplicationInfo.
     */
    private fun isAppInstalled(packName: String): Boolean {
        return try {
            activity.packageManager.getApplicationInfo(packName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * An empty body returns without calling onInitialized. An active app stores the user, apps and
     * link, marks installed apps, notifies listeners and prepares billing. An inactive app only
     * sets appInfo.
     */
    private fun parseLoginResp(response: Response) {
        val bodyContent = response.body?.string()
        if (bodyContent == null || bodyContent == "") {
            return
        }
        if (isTest) {
            println("login resp $bodyContent")
        }
        try {
            val loginResp = Gson().fromJson(bodyContent, LoginResp::class.java)

            appInfo = loginResp.app // NotNull
            if (appInfo.statusKey == AppStatus.Active) {
                user = loginResp.user
                apps = loginResp.apps
                subsLink = loginResp.subsLink

                checkAppInstallStatus()
                onUserChanged()

                val helper = IAPHelper.getInstance()
                helper.init(activity)

                val map = mutableMapOf<String, String>()
                // Product types above 100 map to "inapp" and the rest to "subs"; for example, type
                // 101 becomes inapp and type 100 becomes subs.
                appInfo.products.forEach { map[it.pid] = if (it.type > 100) "inapp" else "subs" }

                // The product map and this manager are handed to IAPHelper inside a coroutine, off
                // the OkHttp callback.
                GlobalScope.launch {
                    IAPHelper.getInstance().parseLoginRespProducts(map, this@SVIPManager)
                }
            }

        } catch (e: JsonSyntaxException) {
            // Malformed JSON leaves a default AppInfo with status 0, so that isAppInSVIP can be
            // read.
            appInfo = AppInfo()
            appInfo.status = 0
            if (isTest) {
                println(e.localizedMessage)
            }
        }
        // Reached on success, for an inactive app and for malformed JSON alike, so listeners learn
        // that init has finished in each of these cases.
        clients.forEach {
            it.onInitialized()
        }
    }

    /**
     * Binds orders only for a user without a server uid (uid 0 or below), with a known device id
     * and at least one order id.
     */
    internal fun bindPurchase(orderIds : MutableList<String>) {
        if (user.uid > 0) {
            return
        }
        if (deviceId == "") {
            return
        }
        if (orderIds.isEmpty()) {
            return
        }
        val reqData = BindPurchaseReq(deviceId, orderIds)
        postJSON(Gson().toJson(reqData), object: Callback {
            override fun onResponse(call: Call, response: Response) {
                val bodyContent = response.body?.string()
                if (bodyContent == null || bodyContent == "") {
                    return
                }
                parseBindPurchaseResp(bodyContent)
            }

            // A network failure is ignored and the user stays unchanged.
            override fun onFailure(call: Call, e: IOException) {

            }

        })
    }

    /**
     * Replaces the user only when the reply code is 0 and a user is present; any parse or other
     * exception leaves the state as it was.
     */
    private fun parseBindPurchaseResp(bodyContent: String) {
        try {
            val bindObj = Gson().fromJson(bodyContent, BindPurchaseResp::class.java)
            if (bindObj.code == 0 && bindObj.user != null) {
                user = bindObj.user!!
                onUserChanged()
            }

        } catch (e: Exception) {

        }
    }

    /**
     * Resets the attempt counter and sends the first check 3 seconds later.
     */
    fun onPurchased() {
        checkPurchaseCount = 0

        GlobalScope.launch {
            fetchUserInfo(3)
        }
    }

    /**
     * The counter rises before the request, so the first poll after onPurchased runs with a count
     * of 1.
     */
    private suspend fun fetchUserInfo(delaySeconds: Int) {

        delay(delaySeconds * 1000L)

        checkPurchaseCount ++

        val reqObj = CheckPurchaseReq(deviceId, PLATFORM, isTest)

        val content = Gson().toJson(reqObj)

        postJSON(content, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                retryCheckPurchase(e.localizedMessage ?: "")
            }

            override fun onResponse(call: Call, response: Response) {
                parseCheckPurchaseResp(response)
            }
        })

    }

    /**
     * An empty body stops polling without reporting failure. A parse or JWT decode error also ends
     * polling silently.
     */
    internal fun parseCheckPurchaseResp(response: Response) {
        val bodyContent = response.body?.string()
        if (bodyContent == null || bodyContent == "") {
            return
        }
        if (isTest) {
            println("checkPurchase resp $bodyContent")
        }
        try {
            val resp = Gson().fromJson(bodyContent, CheckPurchaseResp::class.java)
            // Success needs an OK code and an unexpired user; an OK reply with no user or an
            // expired one counts as not yet processed and polls again.
            if (resp != null && resp.code == RespCode.OK.value) {
                if (resp.user != null && !resp.user!!.isExpired) {
                    user = resp.user!!
                    subsLink = resp.subsLink
                    runOnUiThread {
                        web.onPurchased()
                    }
                    onUserChanged()
                } else {
                    retryCheckPurchase("")
                }

            } else {
                retryCheckPurchase("server error ${resp.code}")
            }
        } catch (e: JsonSyntaxException) {
            if (isTest) {
                println("syntax exception ${e.localizedMessage}")
            }

        } catch (e: JWTDecodeException) {
            if (isTest) {
                println("decode exception ${e.localizedMessage}")
            }
        }
    }

    /**
     * Trace from onPurchased: requests go out after delays of 3, 3, 6, 9 and 12 seconds, as the
     * count runs from 1 to 5. The next retry finds 5 ≥ 5 and reports -200 to the page.
     */
    internal fun retryCheckPurchase(msg: String) {
        if (checkPurchaseCount >= MaxCheckPurchase) {
            handlePurchaseFailure(-200, msg)
        } else {
            GlobalScope.launch {
                fetchUserInfo(checkPurchaseCount * 3)
            }
        }
    }

    /**
     * Runs on the UI thread because the web page must be called there, while callers sit on
     * network threads.
     */
    fun handlePurchaseFailure(code: Int, reason: String) {
        runOnUiThread {
            if (isTest) {
                println("purchased failed for $reason")
            }
            web.onPurchaseFailed(code)
        }
    }

    /**
     * With Play services available, the credential flow starts and its result comes back through
     * onLogined. Otherwise a dialog on the UI thread offers the Play Store page for Play services.
     */
    fun signIn() {
        if (checkAPI()) {
            SignUseCredential.Ins.getInstance().signUp(activity)

        } else {
            activity.runOnUiThread {
                AlertDialog.Builder(activity).setMessage(R.string.svip_gps_upgrade_hint)
                    .setPositiveButton(R.string.svip_gps_upgrade_go) { _, _ ->
                        install("com.google.android.gms")
                    }
                    .setNegativeButton(R.string.svip_gsp_upgrade_no) { _, _ -> }
                    .show()
            }
        }
    }

    /**
     * Signs out of the credential provider and locally first, then notifies the server without
     * waiting for its reply. After a fixed 2-second pause, the page and the listeners are updated.
     */
    fun logout() {
        GlobalScope.launch {
            SignUseCredential.Ins.getInstance().logout(activity)
            user.logout()

            val reqObj = Gson().toJson(LogoutReq(deviceId, PLATFORM, isTest))
            postJSON(reqObj, object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                }

                override fun onResponse(call: Call, response: Response) {
                    response.close()
                }
            })

            // sleep 2s
            delay(2000)
            runOnUiThread {
                web.onLogout()
            }
            onUserChanged()
        }
    }

    /**
     * Follows the same sequence as logout but sends CancelAccountReq, and the page receives the
     * same onLogout call.
     */
    fun cancelAccount() {
        GlobalScope.launch {
            SignUseCredential.Ins.getInstance().logout(activity)
            user.logout()

            val reqObj = Gson().toJson(CancelAccountReq(deviceId, PLATFORM, isTest))
            postJSON(reqObj, object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                }

                override fun onResponse(call: Call, response: Response) {
                    response.close()
                }
            })

            // sleep 2s
            delay(2000)
            runOnUiThread {
                web.onLogout()
            }
            onUserChanged()
        }
    }

    /**
     * Obtains a server user for this device. Failure or an empty reply reports -100 to the page.
     */
    private fun registerWithDevice() {
        GlobalScope.launch {
            val content = Gson().toJson(RegisterWithDeviceReq(deviceId, PLATFORM))
            postJSON(content, object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    notifyWebForFail()
                }

                override fun onResponse(call: Call, response: Response) {
                    val bodyContent = response.body?.string()
                    if (bodyContent == null || bodyContent == "") {
                        notifyWebForFail()
                        return
                    }
                    parseRegisterWithDeviceResp(bodyContent)
                }
            })
        }
    }

    /**
     * On code 0 the new user is stored and purchase runs again with the remembered product. A
     * non-zero code or any exception, including a missing user, reports -100.
     */
    internal fun parseRegisterWithDeviceResp(bodyContent: String) {
        val gson = Gson()
        try {
            val resp = gson.fromJson(bodyContent, RegisterWithDeviceResp::class.java)
            if (resp.code == 0) {
                user = resp.user!! // notNull
                onUserChanged()

                purchase(currentProductId)
            } else {
                notifyWebForFail()
            }
        } catch (e: Exception) {
            notifyWebForFail()
        }
    }

    /**
     * Reports -100, the code that every registration failure path uses.
     */
    internal fun notifyWebForFail() {
        with(activity) {
            runOnUiThread {
                web.onPurchaseFailed(-100)
            }
        }
    }

    /**
     * Takes one of three paths. A user without a uid registers first and resumes the purchase
     * later. An unexpired subscribed user gets the subscription page, if a link exists, and the
     * page receives -100. Any other user goes to the billing flow.
     */
    fun purchase(productId: String) {
        currentProductId = productId
        if (user.uid < 1) {
            registerWithDevice()
            return
        }
        // An active subscriber is not charged again; the page is told -100 whether or not the link
        // exists.
        if (!user.isExpired && user.subsed) {

            // open subs link
            if (subsLink.isNotEmpty()) {
                val uri = Uri.parse(subsLink)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                activity.runOnUiThread {
                    activity.startActivity(intent)
                    web.onPurchaseFailed(-100)
                }
            }
            else {
                activity.runOnUiThread {
                    web.onPurchaseFailed(-100)
                }
            }

            return
        }
        IAPHelper.getInstance().doPurchase(productId)
    }

    /**
     * Returns the token's sub claim; a token that cannot be decoded gives "" and prints the error.
     */
    private fun parseJWT(token: String): String {
        try {
            return JWT.decode(token).claims["sub"]!!.asString()
        } catch (e: JWTDecodeException) {
            println(e.localizedMessage)
            return ""
        }
    }

    /**
     * Posts the action to the stored activity's main thread. The network and coroutine paths use
     * it to reach the page.
     */
    internal fun runOnUiThread(action: Runnable) {
        with(activity) {
            runOnUiThread {
                action.run()
            }
        }
    }

    /**
     * A positive code means the credential flow succeeded and data holds the ID token. Only codes
     * above 10 or below -10 reach the page; codes from -10 to 10 stay silent.
     */
    override fun onLogined(code: Int, data: String?) {
        if (isTest) {
            println("SVIPManager onLogined $code")
        }

        if (code > 0) {

            idToken = data!!
            val claim = parseJWT(idToken)
            // the signed-in account differs from the current user: sign in on the server
            if (claim != user.subject) {

                val signInReq = SignInReq(idToken, deviceId, PLATFORM, isTest)
                val content = Gson().toJson(signInReq, SignInReq::class.java)
                postJSON(content, object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // The page hears the failure as the negative of the sign-in code.
                        if (code > 10) {
                            runOnUiThread {
                                web.onSignInResult((-code).toString())
                            }
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        parseSignInResp(code, response)
                    }
                })

            } else {
                if (code > 10) {
                    runOnUiThread {
                        web.onSignInResult(code.toString())
                    }
                }
            }

        } else {
            if (code < -10) {
                runOnUiThread {
                    web.onSignInResult(code.toString())
                }
            }
        }
    }

    /**
     * An empty body returns without telling the listeners or the page.
     */
    internal fun parseSignInResp(code: Int, response: Response) {
        val content = response.body?.string()
        if (content == null || content == "") {
            return
        }
        if (isTest) {
            println("signin response $content")
        }
        // A rejected or unreadable reply is a failure: the negative of the sign-in code.
        var result = (-code).toString()
        try {
            val gson = Gson()
            val signInResp = gson.fromJson(content, SignInResp::class.java)
            if (signInResp.code == 0) {
                user = signInResp.user
                subsLink = signInResp.subsLink
                onUserChanged()
                result = "0"
            }

        } catch (e: JsonSyntaxException) {
            println(e.localizedMessage)
        }

        // Every listener is told here on each parsed or rejected reply, whether or not the
        // membership flag flipped.
        clients.forEach {
            it.onUserStatusChanged()
        }

        // The web view hears only codes above 10, matching the filter in `onLogined`: "0" on success.
        if (code > 10) {
            runOnUiThread {
                web.onSignInResult(result)
            }
        }
    }


    /**
     * Forwards the quit signal to every registered listener.
     */
    fun onQuit() {
        clients.forEach {
            it.onSVIPQuit()
        }
    }
}
