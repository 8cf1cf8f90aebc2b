/*
 * Scripted run that prints the app's state instead of asserting it. It starts the local gateway
 * server, accepts the privacy prompt and opens the game activity with the intent the launcher
 * sent. It then registers the activity with KaleAppManager and PapoUtils, listens for network
 * changes, and initialises SVIP, waiting for its callback. Last it opens the account page, the
 * night overlay and the SVIP page, then stops the server.
 */
package example

import android.content.IntentFilter
import android.net.ConnectivityManager
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.galdemex.android.INetworkListener
import com.galdemex.android.ISVIPClient
import com.galdemex.android.NetworkDetector
import com.galdemex.android.SVIPManager
import com.galdemex.kkid.KaleAppManager
import com.galdemex.kkid.LauncherActivity
import com.galdemex.kkid.R
import com.mellero.unity.android.PapoUtils
import com.unity3d.player.UnityPlayerActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import svip.gateway.GatewayServer

/**
 * Starts the app under Robolectric, its host here, and does the game's part: what the game's
 * scripts call once the engine's activity runs. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    @Test
    fun run() {
        val gateway = GatewayServer().start()
        System.setProperty("svip.server", gateway.url)
        // http.agent sets the User-Agent header that Java's HttpURLConnection sends.
        System.setProperty("http.agent", "Robolectric")
        println("SVIP gateway stand-in: ${gateway.url}")

        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // A Robolectric test starts with empty preferences, so the prompt appears as on a first
        // run and privacy_title is found.
        ShadowLooper.idleMainLooper()
        println("privacy popup: " + launcher.findViewById<TextView>(R.id.privacy_title).text)
        launcher.findViewById<View>(R.id.btn_privacy_yes).performClick()
        val started = shadowOf(launcher).nextStartedActivity
        println("accepted; launcher finishing: ${launcher.isFinishing}; started: ${started.action}")

        // Building with the launcher's intent lets the game activity see the same action through
        // getIntent.
        val game = Robolectric.buildActivity(UnityPlayerActivity::class.java, started).setup().get()
        println("game activity running: ${game.javaClass.name}")

        // The game's part.
        KaleAppManager.getInstance().changeActivity(game, null)
        PapoUtils.setActivity(game)
        NetworkDetector.getInstance().addListener(object : INetworkListener {
            override fun onChanged(available: Boolean) = println("network validated: $available")
        })
        @Suppress("DEPRECATION")
        game.registerReceiver(NetworkDetector.getInstance(), IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        var initialized = false
        SVIPManager.getInstance().addListener(object : ISVIPClient {
            override fun onInitialized() { initialized = true }
            override fun onUserStatusChanged() = println("SVIP user status changed")
            override fun onSVIPQuit() = println("SVIP page closed")
        })
        SVIPManager.getInstance().init(game, false)
        val end = System.currentTimeMillis() + 20_000
        // The loop pumps the main looper every 20 ms until onInitialized sets the flag, because
        // Robolectric runs posted main-thread work only when idled. After 20 s it gives up, and
        // the printout then shows initialized false.
        while (!initialized && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        val svip = SVIPManager.getInstance()
        println("SVIP initialized: $initialized; app in SVIP: ${svip.isAppInSVIP}; user SVIP: ${svip.isUserSVIP}")
        println("SVIP user: ${svip.getUserInfo()}")
        println("SVIP apps: ${svip.getApps()}")

        KaleAppManager.getInstance().showUC()
        ShadowLooper.idleMainLooper()
        // webPanel and nightPanel are static on KaleAppManager and are read right after the call
        // that shows each one; !! throws if that panel is still null.
        println("account page: " + shadowOf(KaleAppManager.webPanel!!.webView).lastLoadedUrl)
        KaleAppManager.getInstance().showNight()
        ShadowLooper.idleMainLooper()
        println("night overlay clock: " + KaleAppManager.nightPanel!!.timeText.text)
        svip.showWeb()
        ShadowLooper.idleMainLooper()
        println("SVIP page: " + shadowOf(game.findViewById<WebView>(com.galdemex.android.R.id.svip_web)).lastLoadedUrl)
        gateway.stop()
    }
}
