/*
 * Starts the app and routes account, parental-control and panel requests to views on the current
 * activity. init reads manifest metadata, then either launches the game or shows a privacy popup.
 * launchGame creates KaleID once, passing this object as its listener, then starts the activity
 * whose action is the package name plus ".game" and finishes the launcher. Later calls rely on
 * activityRef, which init or changeActivity must set first, and most UI work is posted through
 * runOnUiThread on that activity. Panels are created lazily and kept in fields, while flags in the
 * package-named SharedPreferences record privacy acceptance and first-setting state.
 */
package com.galdemex.kkid

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.text.TextUtils
import android.util.Log
import com.galdemex.analytics.KaleAnalyticsManager
import com.galdemex.store.IStore
import java.lang.ref.WeakReference
import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements the popup, login-method, user-status and SVIP listener interfaces, so the popups,
 * panels and KaleID created here can all pass this single object as their listener.
 */
object KaleAppManager : PrivacyPopup.PrivacyPopupListener, LoginMethodListener, IUserStatusListener, ISVIPListener {
    @JvmField
    var isTest = false

    @JvmField
    var portal: String? = "papo"

    @JvmField
    var appPlatform: String? = null

    var gameID: String? = null

    var channelID: String? = null

    var useHw = false
    var nightPanel: NightPanel? = null
    var breakPanel: BreakPanel? = null
    var kaleID: KaleID? = null
    var parentVerifiedCallback: IParentVerifiedCallback? = null
    var loginCallback: LoginCallback? = null
    /**
     * Set by init and replaced by changeActivity; reading it before init throws
     * UninitializedPropertyAccessException. It holds the activity weakly, so the get()!! calls
     * below need that activity to still be alive.
     */
    lateinit var activityRef: WeakReference<Activity>
    public var remoteClient: IRemoteClient? = null
    var webPanel: WebPageController? = null
    var loginPanel: LoginPanel? = null
    /**
     * Guards init: once true, a later init call finishes the activity passed to it instead of
     * initializing again.
     */
    var kaleIDInitialized = false
    var thirdPartyPanel: ContainerHolder? = null
    /**
     * Set by showFirstSetting when the setting has not been shown yet; onMiniParentVerified with
     * no pending callback clears it and stores kale_psetting_showed = 1.
     */
    var firstSettingCallback = false
    /**
     * Receives the status changes forwarded by onUserStatusChanged; addUserStatusListener keeps it
     * free of duplicates.
     */
    val userStatusListeners = ArrayList<IUserStatusListener>()
    /**
     * Device ID JSON built once by deviceID; it stays null if building fails, so the next read
     * tries again.
     */
    var cachedDid: String? = null
    val activity: Activity?
        get() = activityRef.get()
    val appName: String
        get() = activityRef.get()!!.getString(activityRef.get()!!.applicationInfo.labelRes)
    val token: String?
        get() = kaleID!!.token
    val userInfo: String?
        get() = kaleID!!.userInfo

    val store: IStore?
        get() = null

    val parentSetting: ParentSetting?
        get() = null

    @JvmStatic
    fun getInstance(): KaleAppManager = this

    fun getAppPlatform(): String? = appPlatform

    /**
     * If reading the metadata throws, the error is logged and the earlier field values stay in
     * place. The privacy choice follows: skip_privacy or a stored kaid_privacy other than 0
     * launches straight away, otherwise the popup is shown.
     */
    fun init(activityIn: Activity) {
        if (kaleIDInitialized) {
            activityIn.finish()
            return
        }
        kaleIDInitialized = true
        activityRef = WeakReference(activityIn)
        var skipProtocol = false
        try {
            val ai = activityIn.packageManager.getApplicationInfo(activityIn.packageName, PackageManager.GET_META_DATA)
            // Bundle.getString gives null for a missing key, and showPrivacy then treats the null
            // portal like any value other than "bobo".
            portal = ai.metaData.getString("kale_portal")
            appPlatform = ai.metaData.getString("kale_channel")
            skipProtocol = ai.metaData.getBoolean("skip_privacy")
            isTest = ai.metaData.getBoolean("kale_test")
            // Set here from metadata; without it, needLogin, showUC and tryLogin keep the web login.
            useHw = ai.metaData.getBoolean("kale_use_hw")
            // A missing key gives null, so the emptiness check below reports it.
            gameID = ai.metaData.get("kale_gid")?.toString()
            channelID = ai.metaData.get("kale_appid")?.toString()
        } catch (ex: Exception) {
            Log.e("Kale", "未配置游戏ID")
        }
        // Only logs; init goes on without a game ID, and saveData later passes the null gameID
        // through.
        if (TextUtils.isEmpty(gameID) || TextUtils.isEmpty(channelID)) {
            Log.e("Kale", "未配置游戏ID")
        } else {
            if (isTest) {
                Log.d("Kale", "gid $gameID")
                Log.d("Kale", "cid $channelID")
            }
        }
        val sharedPreferences = activityIn.getSharedPreferences(activityIn.packageName, Context.MODE_PRIVATE)
        // On a first run without skip_privacy this reads 0 and shows the popup; after
        // onPrivacyPopupComplete writes 1, later runs go straight to launchGame.
        if (skipProtocol || sharedPreferences.getInt("kaid_privacy", 0) != 0) {
            launchGame()
        } else {
            val popup = PrivacyPopup(activityRef.get(), this)
            popup.activityRef.get()!!.runOnUiThread(AddPopupViewRunnable(popup))
        }
    }

    /**
     * Reached from init, onPrivacyPopupComplete and onTPComplete. KaleID is created only once, but
     * each call starts the game activity and finishes the current one. The intent carries only an
     * action, so startActivity throws ActivityNotFoundException if no activity declares it.
     */
    fun launchGame() {
        if (kaleID == null) {
            kaleID = KaleID()
            kaleID!!.init(activityRef.get()!!.getApplication(), this, this)
        }
        val intent = Intent()
        intent.action = activityRef.get()!!.packageName + ".game"
        activityRef.get()!!.startActivity(intent)
        activityRef.get()!!.finish()
    }

    fun addUserStatusListener(listener: IUserStatusListener) {
        if (!userStatusListeners.contains(listener)) {
            userStatusListeners.add(listener)
        }
    }

    /**
     * Moves later panel work onto the new activity and clears the old reference; remoteClient then
     * receives the SVIP change notifications.
     */
    fun changeActivity(activityIn: Activity, client: IRemoteClient?) {
        activityRef.clear()
        activityRef = WeakReference(activityIn)
        remoteClient = client
    }

    /**
     * An empty cached string counts as missing and is rebuilt. A null oaid or umid becomes an
     * empty string, so oaid null and umid "u1" give {"oaid":"","umid":"u1",...}.
     */
    val deviceID: String?
        get() {
            if (!TextUtils.isEmpty(cachedDid)) {
                return cachedDid
            }
            val jo = JSONObject()
            try {
                val oaid = KaleAnalyticsManager.getInstance().oaid
                jo.put("oaid", oaid ?: "")
                val umid = KaleAnalyticsManager.getInstance().umid
                jo.put("umid", umid ?: "")
                // umzid has no fallback; org.json's put with a null value removes the key instead
                // of storing it.
                jo.put("umzid", KaleAnalyticsManager.getInstance().umzid)
                cachedDid = jo.toString()
            } catch (ignored: JSONException) {
            }
            return cachedDid
        }

    /**
     * Returns quietly if showBreak never created the panel, otherwise hides it on the UI thread.
     */
    fun hideBreak() {
        if (breakPanel == null) {
            return
        }
        activity!!.runOnUiThread { breakPanel!!.hide() }
    }

    fun hideNight() {
        if (nightPanel == null) {
            return
        }
        activity!!.runOnUiThread { nightPanel!!.hide() }
    }

    /**
     * Returns true only when already logged in. Otherwise it opens the native panel when useHw is
     * set, or the web /login route when it is not, and returns false.
     */
    fun needLogin(): Boolean {
        if (kaleID!!.isLogin) {
            return true
        } else if (useHw) {
            showLoginPanel()
            return false
        }
        showUrl("/login")
        return false
    }

    fun needParentVerify(callback: IParentVerifiedCallback) {
        // Stored so that onParentVerified or onMiniParentVerified can call it once and then clear
        // it.
        parentVerifiedCallback = callback
        // the parent verification view is never available, so this always fails
        activityRef.get()!!.runOnUiThread { throw NullPointerException() }
    }

    fun onInternalWebClosed() {
    }

    /**
     * Delivers the callback set by tryLogin once and clears it, so a later login event with no new
     * tryLogin calls nothing.
     */
    fun onLogined() {
        if (loginCallback != null) {
            loginCallback!!.onLogined()
            loginCallback = null
        }
    }

    /**
     * With a pending callback this acts like onParentVerified. Without one it ends the
     * first-setting flow: it stores kale_psetting_showed = 1 so showFirstSetting does not trigger
     * again, and logs the verify event.
     */
    fun onMiniParentVerified() {
        if (parentVerifiedCallback == null) {
            if (firstSettingCallback) {
                firstSettingCallback = false
                activityRef.get()!!.getSharedPreferences(activityRef.get()!!.packageName, Context.MODE_PRIVATE)
                    .edit()
                    .putInt("kale_psetting_showed", 1)
                    .commit()
            }
            KaleAnalyticsManager.getInstance().logEvent("kale_complete_verify")
            throw NullPointerException()
        } else {
            parentVerifiedCallback!!.onParentVerified()
            parentVerifiedCallback = null
        }
    }

    /**
     * Expects a callback stored by needParentVerify and clears it after the one call.
     */
    fun onParentVerified() {
        parentVerifiedCallback!!.onParentVerified()
        parentVerifiedCallback = null
    }

    /**
     * Removes the web view of webPanel, which showUrl must have created before this runs.
     */
    fun onQuit() {
        activityRef.get()!!.runOnUiThread {
            webPanel!!.removeWebView()
        }
    }

    fun onQuitApp() {
        activityRef.get()!!.runOnUiThread {
            activityRef.get()!!.finish()
        }
    }

    override fun onSVIPInfoChanged() {
        if (remoteClient != null) {
            remoteClient!!.onSVIPInfoChanged()
        }
    }

    /**
     * Load results are not forwarded; whatever productIds or responseCode arrive, remoteClient
     * only gets the same SVIP-changed signal.
     */
    override fun onSVIPProductInfoLoaded(productIds: MutableList<String>?, responseCode: Int) {
        if (remoteClient != null) {
            remoteClient!!.onSVIPInfoChanged()
        }
    }

    /**
     * commit writes synchronously, so tp_key = 1 is stored before launchGame finishes the
     * activity.
     */
    fun onTPComplete() {
        activityRef.get()!!.getSharedPreferences(activityRef.get()!!.packageName, Context.MODE_PRIVATE)
            .edit()
            .putInt("tp_key", 1)
            .commit()
        launchGame()
    }

    /**
     * Forwards every KaleID status change to each listener in registration order. A listener must
     * not add or remove listeners inside the callback, or the loop over the ArrayList throws
     * ConcurrentModificationException.
     */
    override fun onUserStatusChanged(oldStatus: UserStatus, newStatus: UserStatus) {
        Log.d("KaleId", "user status changed " + userStatusListeners.size)
        for (l in userStatusListeners) {
            l.onUserStatusChanged(oldStatus, newStatus)
        }
    }

    fun removeUserStatusListener(listener: IUserStatusListener) {
        userStatusListeners.remove(listener)
    }

    /**
     * Appends the gameID read from metadata, which is null when kale_gid was missing.
     */
    fun saveData(jsonStr: String?, gid: String?, type: String?) {
        kaleID!!.saveData(jsonStr, gid, type, gameID)
    }

    /**
     * Creates the panel lazily on the UI thread, then brings an attached web view to the front so
     * it stays above the break panel.
     */
    fun showBreak() {
        activity!!.runOnUiThread {
            if (breakPanel == null) {
                breakPanel = BreakPanel(activity)
            }
            breakPanel!!.show()
            if (webPanel != null && webPanel!!.isAttached) {
                webPanel!!.webView.bringToFront()
            }
        }
    }

    /**
     * Reads kale_psetting_showed on the UI thread. Only onMiniParentVerified writes it, and
     * firstSettingCallback marks the pending first-setting flow for that method.
     */
    fun showFirstSetting() {
        activityRef.get()!!.runOnUiThread {
            val sharedPreferences =
                activityRef.get()!!.getSharedPreferences(activityRef.get()!!.packageName, Context.MODE_PRIVATE)
            val settingShowed = sharedPreferences.getInt("kale_psetting_showed", 0)
            if (settingShowed == 0) {
                firstSettingCallback = true
                // the parent verification view is never available, so this always fails
                throw NullPointerException()
            }
        }
    }

    fun showInternalWeb(url: String) {
        // no internal web view is available, so this always fails
        throw NullPointerException()
    }

    /**
     * Same lazy creation and web-view ordering as showBreak, applied to the night panel.
     */
    fun showNight() {
        activity!!.runOnUiThread {
            if (nightPanel == null) {
                nightPanel = NightPanel(activity)
            }
            nightPanel!!.show()
            if (webPanel != null && webPanel!!.isAttached) {
                webPanel!!.webView.bringToFront()
            }
        }
    }

    fun showParentSetting() {
        // the parent setting view is never available, so this always fails
        activityRef.get()!!.runOnUiThread { throw NullPointerException() }
    }

    /**
     * Picks a host by portal and, on the google platform, a per-portal privacy page. It then
     * appends a fragment with the URL-encoded app name and the platform, so an app named "My Game"
     * becomes My+Game.
     */
    fun showPrivacy() {
        val hostPrefix = if (portal == "bobo") "www.brand-two.example" else "www.brand-one.example"
        var privacyUrl = "https://$hostPrefix/app-privacy_20220728.html"
        if (appPlatform == "google") {
            privacyUrl = "https://privacy.brand-one.example/privacy/" +
                (if (portal != "bobo") "papo" else "bobo") + "-privacy.html"
        }
        try {
            // If encoding or appName throws, the exception is ignored and the URL keeps no
            // fragment.
            privacyUrl += "#app=" + URLEncoder.encode(appName, "UTF-8") + "&p=" + appPlatform
        } catch (ignored: Exception) {
        }
        // no internal web view is available, so this always fails
        throw NullPointerException()
    }

    fun showProtocol() {
        val hostPrefix = if (portal == "bobo") "www.brand-two" else "www.brand-one"
        val privacyUrl = "https://$hostPrefix.example/app-protocol.html"
        // no internal web view is available, so this always fails
        throw NullPointerException()
    }

    fun showSVIP() {
        // no SVIP view is available, so this always fails
        throw NullPointerException()
    }

    fun showTeenagersPrivacy() {
        portal == "bobo"
        // no internal web view is available, so this always fails
        throw NullPointerException()
    }

    /**
     * A logged-in user, or any user when useHw is off, gets the web root route "". Only a
     * logged-out user with useHw set gets the native panel.
     */
    fun showUC() {
        if (kaleID!!.isLogin) {
            showUrl("")
        } else {
            if (useHw) {
                showLoginPanel()
                return
            }
            showUrl("")
        }
    }

    /**
     * Creates one WebPageController lazily and reuses it for every route, such as "/login" or "".
     */
    fun showUrl(route: String?) {
        activityRef.get()!!.runOnUiThread {
            if (webPanel == null) {
                webPanel = WebPageController(activityRef.get())
            }
            webPanel!!.showUrl(route)
        }
    }

    /**
     * Keeps callback until onLogined. A second tryLogin before then replaces the first callback,
     * and the first is never called.
     */
    fun tryLogin(callback: LoginCallback) {
        loginCallback = callback
        if (useHw) {
            showLoginPanel()
        } else {
            showUrl("/login/native")
        }
    }

    /**
     * Expects showBreak to have created breakPanel already.
     */
    fun updateBreak(remainTime: Int) {
        activity!!.runOnUiThread { breakPanel!!.updateTime(remainTime) }
    }

    /**
     * Runs on the calling thread rather than through runOnUiThread, and passes this object so
     * onLoginMethodSelected receives the choice.
     */
    fun showLoginPanel() {
        if (loginPanel == null) {
            loginPanel = LoginPanel(activity)
        }
        loginPanel!!.show(this)
    }

    /**
     * Stores kaid_privacy = 1 so the next init skips the popup.
     */
    override fun onPrivacyPopupComplete() {
        activityRef.get()!!.getSharedPreferences(activityRef.get()!!.packageName, Context.MODE_PRIVATE)
            .edit()
            .putInt("kaid_privacy", 1)
            .commit()
        launchGame()
    }

    /**
     * Hides the panel first. One login method opens a lazily created third-party container on the
     * current activity, and every other method falls back to the web /login route.
     */
    override fun onLoginMethodSelected(method: LoginMethod) {
        loginPanel!!.hide()

        if (method === LoginMethod.HUAWEI) {
            if (thirdPartyPanel == null) {
                thirdPartyPanel = ContainerHolder()
            }
            thirdPartyPanel!!.show(activity)
        } else {
            showUrl("/login")
        }
    }
}
