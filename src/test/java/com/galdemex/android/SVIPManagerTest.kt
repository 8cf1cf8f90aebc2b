/*
 * Runs SVIPManager end to end under Robolectric, against a local GatewayServer and in-process
 * BillingClient and CredentialManager objects whose static state is reset before each test. Each
 * test starts through startManager, which rebuilds the IAPHelper and SVIPManager singletons on a
 * fresh game activity and records the callbacks as strings. Work completes on other threads, so
 * checks go through waitFor, which polls while it drains the main looper. What the page was told
 * is read as the last script the web view evaluated.
 */
package com.galdemex.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageInfo
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.credentials.CredentialManager
import com.android.billingclient.api.BillingClient
import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.unity3d.player.UnityPlayerActivity
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import svip.gateway.GatewayServer

/** SVIP membership as the game starts it, against the gateway, billing and sign-in stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SVIPManagerTest {
    companion object {
        private val gateway = GatewayServer().start()
    }

    private lateinit var activity: Activity
    private lateinit var manager: SVIPManager
    private val events = CopyOnWriteArrayList<String>()

    @Before
    fun start() {
        // The manager is pointed at the gateway through this property;
        // startWithoutTheGatewayStillEndsInit overrides it before a restart.
        System.setProperty("svip.server", gateway.url)
        System.setProperty("http.agent", "Robolectric")
        // Clears the billing and sign-in state left by an earlier test.
        BillingClient.paid = false
        BillingClient.purchases.clear()
        CredentialManager.accounts.clear()
        CredentialManager.signedIn = null
        startManager()
        // Setup ends only once both products have loaded, so every test sees the same two.
        waitFor { JSONArray(IAPHelper.getInstance().getProducts()).length() == 2 }
    }

    /** A fresh start of the app: the game's activity, then SVIPManager.init as the game calls it. */
    private fun startManager() {
        events.clear()
        // Clearing the private _instance field makes IAPHelper build a new helper, as on a fresh
        // process.
        IAPHelper::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        activity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
        // Detaches the previous manager from SignUseCredential before a new one takes its place.
        SignUseCredential.getInstance().removeClient(SVIPManager.getInstance())
        manager = SVIPManager()
        // Replacing the holder's field makes SVIPManager.getInstance return this manager.
        SVIPManager.InstanceHelper.sSingle = manager
        manager.addListener(object : ISVIPClient {
            override fun onInitialized() { events.add("init") }
            override fun onUserStatusChanged() { events.add("status") }
            override fun onSVIPQuit() { events.add("quit") }
        })
        manager.init(activity, true)
        // init reports back through onInitialized, and the start is done only once that call is
        // heard.
        waitFor { "init" in events }
    }

    /** A gateway address where nothing listens. */
    private val gatewayOutOfReach get() = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/svip/gateway.do"

    private fun waitFor(condition: () -> Boolean) {
        // Each wait fails with "timed out" after 20 seconds.
        val end = System.currentTimeMillis() + 20_000
        // Products load on another thread while the condition reads them.
        while (!runCatching(condition).getOrDefault(false)) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Runs callbacks posted to the main thread, such as page script calls, between polls
            // 20 ms apart.
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    private val webView get() = activity.findViewById<WebView>(R.id.svip_web)

    private fun page(): SVIPWebClient {
        // Idling lets the web view attach before its bridge, named svipAndroid, is fetched.
        manager.showWeb()
        ShadowLooper.idleMainLooper()
        return shadowOf(webView).getJavascriptInterface("svipAndroid") as SVIPWebClient
    }

    /**
     * Compares the whole script, so a wait passes only for that exact call and argument.
     */
    private fun waitForPage(script: String) = waitFor { shadowOf(webView).lastEvaluatedJavascript == "javascript:$script" }

    /**
     * Builds an unsigned token with alg none whose subject names the account; onWebSigned and
     * onLogined receive it below.
     */
    private fun idToken(subject: String) = JWT.create().withSubject(subject).sign(Algorithm.none())

    @Test
    fun startLogsInAndLoadsAppUserAppsAndProducts() {
        // Before any sign-in the app counts as in SVIP, the user has uid 0 and the user has no
        // SVIP.
        assertTrue(manager.isAppInSVIP)
        assertEquals(0L, manager.user.uid)
        assertFalse(manager.isUserSVIP)
        // The first group of apps lists this package as installed and a second one as not
        // installed.
        val apps = JSONArray(manager.getApps()).getJSONArray(0)
        assertEquals(activity.packageName, apps.getJSONObject(0).getString("package_name"))
        assertTrue(apps.getJSONObject(0).getBoolean("installed"))
        assertFalse(apps.getJSONObject(1).getBoolean("installed"))
        // The ids are sorted before comparing, so load order does not matter.
        val ids = (0 until 2).map { JSONArray(IAPHelper.getInstance().getProducts()).getJSONObject(it).getString("id") }
        assertEquals(listOf("papo_svip#monthly", "papo_svip#yearly-trial"), ids.sorted())
    }

    @Test
    fun startWithoutTheGatewayStillEndsInit() {
        // gatewayOutOfReach binds a free port and closes it at once, so the restart reaches
        // nothing. init must still be reported, and the app counts as outside SVIP.
        System.setProperty("svip.server", gatewayOutOfReach)
        startManager()
        assertFalse(manager.isAppInSVIP)
    }

    @Test
    fun pageAnswersAndQuits() {
        page()
        val page = page()
        assertEquals("https://uc.members.example/svip/#v=2", shadowOf(webView).lastLoadedUrl)
        assertEquals(0, JSONObject(page.getUser()).getInt("uid"))
        assertEquals(manager.getApps(), page.getApps())
        assertEquals(IAPHelper.getInstance().getProducts(), page.loadProducts())

        // install opens the Play Store app on that package's details page.
        page.install("com.example.othergame")
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Uri.parse("market://details?id=com.example.othergame"), store.data)
        assertEquals("com.android.vending", store.`package`)
        page.launch(activity.packageName)
        // Launching this app's own package goes through its launcher.
        assertEquals("com.galdemex.kkid.LauncherActivity", shadowOf(activity).nextStartedActivity.component!!.className)

        page.quit()
        ShadowLooper.idleMainLooper()
        assertNull(webView)
        // A second quit, with the page already gone, still tells the listener, so quit is heard
        // twice.
        page.quit()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("init", "quit", "quit"), events)
    }

    @Test
    fun linksAndStorePagesThatNoAppHandlesAreDropped() {
        val page = page()
        // From here on, intents that no app handles are not started, and neither install nor the
        // link may throw.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        page.install("com.example.othergame")
        val link = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("noapp://open")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The client still claims the link, so the web view does not load it.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, link))
    }

    @Test
    fun signInWithoutPlayServicesOffersTheUpgrade() {
        // With no Play services package installed, sign-in shows the upgrade hint.
        page().signIn()
        ShadowLooper.idleMainLooper()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.svip_gps_upgrade_hint), shadowOf(dialog).message.toString())
        // The positive button opens the store page for Play services.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(Uri.parse("market://details?id=com.google.android.gms"), shadowOf(activity).nextStartedActivity.data)
        // Without the Play Store app the upgrade link is dropped.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun signInWithGoogleSignsTheAccountInAtTheGateway() {
        val gms = PackageInfo()
        gms.packageName = "com.google.android.gms"
        // A version equal to GPSSdkMinVersion is enough to take the credential path.
        gms.longVersionCode = SVIPManager.GPSSdkMinVersion.toLong()
        shadowOf(activity.packageManager).installPackage(gms)
        CredentialManager.accounts.add("google-42")
        page().signIn()
        // The page hears 0 once the account is signed in at the gateway.
        waitForPage("callJS.onSignInResult(\"0\")")
        assertEquals("google-42", manager.user.subject)
        // Signing in gives a gateway uid above the 0 of a new start.
        assertTrue(manager.user.uid > 0)

        // A web token for another account signs that one in instead.
        manager.onLogined(11, idToken("google-43"))
        waitFor { manager.user.subject == "google-43" }
    }

    @Test
    fun purchaseRegistersTheDeviceAndFailsUnpaid() {
        page().buy("papo_svip#monthly")
        // Unpaid billing ends as USER_CANCELED, and the page hears that code.
        waitForPage("callJS.onPurchaseFailed(\"${BillingClient.BillingResponseCode.USER_CANCELED}\")")
        // The buy registers the device first, yet no store purchase carries the user's token as
        // its account id.
        assertTrue(manager.user.uid > 0)
        assertTrue(BillingClient.purchases.none { it.obfuscatedAccountId == manager.user.token })
    }

    @Test
    fun paidPurchaseIsCheckedThenBoundOnANewInstall() {
        BillingClient.paid = true
        val page = page()
        page.buy("papo_svip#yearly-trial")
        // Paid billing reports success to the page with an empty argument.
        waitForPage("callJS.onPurchased(\"\")")
        assertTrue(manager.isUserSVIP)
        assertTrue(events.contains("status"))
        val account = manager.user.uid

        // An active subscriber is sent to the subscription page instead of paying again.
        page.buy("papo_svip#monthly")
        // The page hears -100, and an https address opens outside the app.
        waitForPage("callJS.onPurchaseFailed(\"-100\")")
        assertEquals("https", shadowOf(activity).nextStartedActivity.data!!.scheme)

        // After a reinstall (a new device id) the store's earlier order binds the account again.
        RuntimeEnvironment.getApplication().getSharedPreferences("appset_id", Context.MODE_PRIVATE).edit().clear().commit()
        startManager()
        // The account comes back once the earlier order is bound, which happens after init.
        waitFor { manager.user.uid == account }
        assertTrue(manager.isUserSVIP)
        assertTrue(events.contains("status"))
    }

    @Test
    fun logoutAndCancelResetTheUserAndTellThePage() {
        val page = page()
        page.onWebSigned(idToken("google-7"))
        waitForPage("callJS.onSignInResult(\"0\")")
        val first = manager.user.uid
        assertTrue(first > 0)
        page.logout()
        waitForPage("callJS.onLogout(\"\")")
        // Logout leaves uid 0 and an empty token.
        assertEquals(0L, manager.user.uid)
        assertEquals("", manager.user.token)

        // Signing in again finds the same account; cancelling deletes it at the gateway.
        page.onWebSigned(idToken("google-7"))
        waitForPage("callJS.onSignInResult(\"0\")")
        // The same subject maps to the same gateway account.
        assertEquals(first, manager.user.uid)
        page.cancelAccount()
        waitForPage("callJS.onLogout(\"\")")
        assertEquals(0L, manager.user.uid)
        page.onWebSigned(idToken("google-7"))
        waitForPage("callJS.onSignInResult(\"0\")")
        // After cancelling, the same subject gets a new account.
        assertNotEquals(first, manager.user.uid)
    }
}
