/*
 * Drives KaleAppManager as the game does, under Robolectric. A stored privacy consent lets
 * LauncherActivity start the game activity, which is then handed over with changeActivity.
 * startGame clears the manager's static panels, KaleID, callbacks and listeners, so each test and
 * each simulated restart begins cold. Saved preferences remain, which is what lets a restart
 * restore a login. Tests open the account page, reach its JavaScript bridge by reporting a page
 * start from a chosen address, and check what the page loads, what the bridge answers and which
 * views sit in the activity's content.
 */
package com.galdemex.kkid

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.unity3d.player.UnityPlayerActivity
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/** The account SDK as the game drives it, from the launcher to the game activity. */
@RunWith(RobolectricTestRunner::class)
class KaleAppManagerTest {
    private val base = "https://uc.gamestudio.example/"
    private lateinit var game: Activity

    @Before
    fun startGame() {
        game = startGame(UnityPlayerActivity::class.java)
    }

    /** A run after the privacy consent: the launcher starts the game, which hands its activity over. */
    private fun startGame(type: Class<out Activity>): Activity {
        with(KaleAppManager) {
            // Static state outlives an activity, so it is cleared by hand; preferences are left
            // alone.
            kaleIDInitialized = false; kaleID = null; webPanel = null; nightPanel = null; breakPanel = null
            loginPanel = null; thirdPartyPanel = null; loginCallback = null; cachedDid = null
            userStatusListeners.clear()
        }
        val app = RuntimeEnvironment.getApplication()
        // kaid_privacy set to 1 in the package's preferences counts as consent given.
        app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE).edit().putInt("kaid_privacy", 1).commit()
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // The game is built from the intent the launcher started.
        val game = Robolectric.buildActivity(type, shadowOf(launcher).nextStartedActivity).setup().get()
        KaleAppManager.changeActivity(game, null)
        return game
    }

    private fun idle() = ShadowLooper.idleMainLooper()

    /**
     * Fails if no page has been opened yet.
     */
    private val web get() = KaleAppManager.webPanel!!.webView

    /** The bridge as a page loaded from the given address sees it. */
    private fun bridge(url: String = "$base#/"): WebPageController.JsBridge {
        // Reporting a page start tells the controller the page's address, and the bridge's answers
        // depend on it.
        shadowOf(web).webViewClient.onPageStarted(web, url, null)
        return shadowOf(web).getJavascriptInterface("android") as WebPageController.JsBridge
    }

    @Test
    fun accountPageOpensOverTheGameAndTheBridgeClosesIt() {
        // The account page opens over the game at the base address plus "#".
        KaleAppManager.showUC()
        idle()
        assertTrue(KaleAppManager.webPanel!!.isAttached)
        assertEquals(game.findViewById<View>(android.R.id.content), web.parent)
        assertEquals("$base#", shadowOf(web).lastLoadedUrl)

        // quit detaches the web view but keeps the panel.
        bridge().quit()
        idle()
        assertNull(web.parent)
        assertFalse(KaleAppManager.webPanel!!.isAttached)

        KaleAppManager.needLogin()
        idle()
        // needLogin opens the login route.
        assertEquals("$base#/login", shadowOf(web).lastLoadedUrl)
        // Back closes the page at once, with no idle needed.
        web.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertNull(web.parent)
        // quitApp finishes the game activity.
        bridge().quitApp()
        idle()
        assertTrue(game.isFinishing)
    }

    @Test
    fun webLoginIsSavedKeptAndCallsBackOnce() {
        val changes = mutableListOf<UserStatus>()
        KaleAppManager.addUserStatusListener { _, new -> changes.add(new) }
        var calls = 0
        KaleAppManager.tryLogin { calls++ }
        idle()
        // tryLogin opens the native login route.
        assertEquals("$base#/login/native", shadowOf(web).lastLoadedUrl)

        val page = bridge()
        // The JSON holds the token that token reads back.
        page.sendToken("{\"token\":\"t-1\",\"nick\":\"Kid\"}", "1001", "phone")
        page.onLogined()
        // A repeated onLogined does not call the callback again.
        page.onLogined()
        assertEquals(1, calls)
        // The listener hears LOGIN once for the whole login.
        assertEquals(listOf(UserStatus.LOGIN), changes)
        assertTrue(KaleAppManager.needLogin())
        assertEquals("t-1", KaleAppManager.token)

        // A later start of the app restores the login.
        startGame(UnityPlayerActivity::class.java)
        assertTrue(KaleAppManager.kaleID!!.isLogin)
        assertEquals("t-1", KaleAppManager.token)
    }

    @Test
    fun bridgeAnswersPagesOnTheAccountHostOnly() {
        KaleAppManager.showUC()
        idle()
        KaleAppManager.saveData("{\"token\":\"t-2\"}", "1001", "game")
        val page = bridge()
        assertEquals("1001", page.gameID)
        assertEquals("2001", page.channelID)
        // Under Robolectric both device ids are empty strings.
        assertEquals("{\"oaid\":\"\",\"umid\":\"\"}", page.deviceID)
        assertEquals("{\"token\":\"t-2\"}", page.userInfo)

        val sealed = JSONObject(page.encrypt("secret"))
        // Decrypting with the SHA-256 of "gameID:channelID", here "1001:2001", and the IV from the
        // JSON must give "secret" back.
        val key = MessageDigest.getInstance("SHA-256").digest("1001:2001".toByteArray())
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(Base64.decode(sealed.getString("iv"), 0)))
        assertEquals("secret", String(cipher.doFinal(Base64.decode(sealed.getString("data"), 0))))
        // Each call draws a fresh random IV, so two encryptions differ.
        assertFalse(sealed.getString("iv") == JSONObject(page.encrypt("secret")).getString("iv"))

        // A page on another host, or a local asset, gets null for every value and for encrypt, and
        // its sendToken changes nothing.
        for (url in listOf("https://other.example/#/", "file:///android_asset/papo-privacy.html")) {
            val other = bridge(url)
            assertNull(other.gameID)
            assertNull(other.channelID)
            assertNull(other.deviceID)
            assertNull(other.userInfo)
            assertNull(other.encrypt("secret"))
            other.sendToken("{\"token\":\"forged\"}", "1", "x")
        }
        // The saved token is still t-2 after the forged ones.
        assertEquals("t-2", KaleAppManager.token)
    }

    @Test
    fun linksToOtherHostsOpenOutsideTheApp() {
        KaleAppManager.showUC()
        idle()
        val client = shadowOf(web).webViewClient
        // A link on the account host loads in the web view and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(web, "${base}user/info"))
        assertNull(shadowOf(game).nextStartedActivity)
        // A link to another host is claimed and opened outside the app.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://other.example/help"))
        assertEquals(Uri.parse("https://other.example/help"), shadowOf(game).nextStartedActivity.data)
        // A scheme that no installed app handles is dropped.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web, "noapp://open"))
    }

    @Test
    fun pickedImageReachesThePageFromAFragmentActivity() {
        // The game activity here is a FragmentActivity.
        val activity = startGame(FragmentActivity::class.java)
        assertPickReachesPage(activity)
    }

    @Test
    fun pickedImageReachesThePageFromAPlainActivity() {
        val controller = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
        // A plain activity is built directly and handed over.
        KaleAppManager.changeActivity(controller.get(), null)
        assertPickReachesPage(controller.get())
        // A rotation recreates the activity with the picker fragment attached.
        controller.recreate()
    }

    private fun assertPickReachesPage(activity: Activity) {
        KaleAppManager.showUC()
        idle()
        var picked: Array<Uri>? = null
        // The page's file request is answered through the callback passed here.
        KaleAppManager.webPanel!!.chromeClient.onShowFileChooser(web, { picked = it }, null)
        idle()
        val request = shadowOf(activity).nextStartedActivityForResult
        // The picker asks for any image through ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        assertEquals("image/*", request.intent.type)
        val image = Uri.parse("content://media/external/images/1")
        // An OK result with a data URI reaches the page as an array holding that URI.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(image))
        idle()
        assertArrayEquals(arrayOf(image), picked)

        // A cancelled pick answers the page with null.
        var answered = false
        KaleAppManager.webPanel!!.chromeClient.onShowFileChooser(web, { answered = true; picked = it }, null)
        idle()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        idle()
        // The callback still runs on cancel.
        assertTrue(answered)
        assertNull(picked)
    }

    @Test
    fun nativeLoginChooserOpensTheChosenLogin() {
        // useHw makes the account page start with the native chooser.
        KaleAppManager.useHw = true
        KaleAppManager.showUC()
        idle()
        val chooser = KaleAppManager.loginPanel!!.overlayView
        assertEquals(game.findViewById<View>(android.R.id.content), chooser.parent)
        assertEquals("DEFAULT", (chooser.getChildAt(0) as Button).text)
        // Picking DEFAULT closes the chooser and opens the login route.
        chooser.getChildAt(0).performClick()
        idle()
        assertNull(chooser.parent)
        assertEquals("$base#/login", shadowOf(web).lastLoadedUrl)

        // The chooser can be reopened on its own.
        KaleAppManager.showLoginPanel()
        // The second button opens the third-party panel over the game.
        chooser.getChildAt(1).performClick()
        assertEquals(game.findViewById<View>(android.R.id.content), KaleAppManager.thirdPartyPanel!!.container.parent)
    }

    @Test
    fun nightOverlayShowsTheClockAndBedUntilHidden() {
        KaleAppManager.showNight()
        idle()
        val night = KaleAppManager.nightPanel!!
        assertEquals(game.findViewById<View>(android.R.id.content), night.overlayView.parent)
        // The clock shows two digits, a colon and two digits.
        assertTrue(night.timeText.text.matches(Regex("\\d\\d:\\d\\d")))
        // The handler has message 0 waiting while the overlay shows.
        assertTrue(night.clockHandler.hasMessages(0))
        val bed = night.overlayView.findViewById<ImageView>(R.id.sleep_bg).drawable as BitmapDrawable
        // The bed image comes from papo_bed.
        assertEquals(R.drawable.papo_bed, shadowOf(bed).createdFromResId)

        KaleAppManager.hideNight()
        idle()
        assertNull(night.overlayView.parent)
        // Hiding also removes the waiting message.
        assertFalse(night.clockHandler.hasMessages(0))
    }

    @Test
    fun breakOverlayShowsTheRemainingTimeUntilHidden() {
        KaleAppManager.showBreak()
        // 125 seconds must show as 02:05.
        KaleAppManager.updateBreak(125)
        idle()
        val panel = KaleAppManager.breakPanel!!
        assertEquals(game.findViewById<View>(android.R.id.content), panel.overlayView.parent)
        assertEquals("02:05", panel.overlayView.findViewById<TextView>(R.id.txt_break_time).text.toString())
        KaleAppManager.hideBreak()
        idle()
        assertNull(panel.overlayView.parent)
    }

    @Test
    fun pageEventsReachTheAnalyticsService() {
        KaleAppManager.showUC()
        idle()
        // Unlike the account values, events are logged even from a page on another host.
        val page = bridge("https://other.example/")
        page.logEvent("level_start")
        page.logEventWithProperty("level_end", "stars", 3)
        page.logEventWithProperty("level_end", "won", java.lang.Boolean.TRUE)
        // Each event is logged under KaleAnalytics as its name, followed by key=value when a
        // property is given.
        val logged = ShadowLog.getLogsForTag("KaleAnalytics").map { it.msg }
        assertEquals(listOf("level_start", "level_end stars=3", "level_end won=true"), logged)
    }
}
