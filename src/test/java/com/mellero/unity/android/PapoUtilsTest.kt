/*
 * Robolectric tests of PapoUtils on the engine's activity: the loading overlay, an alert with
 * buttons, a toast, the Huawei and Honor store intents and the installed-app check. Each test
 * builds a fresh UnityPlayerActivity and passes it to PapoUtils.setActivity before any call. Every
 * call is followed by idling the main looper, because the assertions only see its effects after
 * the posted work has run.
 */
package com.mellero.unity.android

import android.app.AlertDialog
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.unity3d.player.UnityPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PapoUtilsTest {
    private lateinit var game: UnityPlayerActivity
    /**
     * The content frame holds the activity's own FrameLayout as child 0, so a count of one means
     * no overlay.
     */
    private val content get() = game.findViewById<ViewGroup>(android.R.id.content)

    @Before
    fun start() {
        game = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
        PapoUtils.setActivity(game)
    }

    @Test
    fun loadingOverlayShowsAndHides() {
        PapoUtils.showLoading()
        ShadowLooper.idleMainLooper()
        assertEquals(2, content.childCount)
        // The overlay is the second child, laid over the game view.
        val overlay = content.getChildAt(1) as ViewGroup
        assertTrue(overlay.getChildAt(0) is ProgressBar)
        PapoUtils.hideLoading()
        ShadowLooper.idleMainLooper()
        assertEquals(1, content.childCount)
    }

    @Test
    fun alertReportsThePressedButton() {
        val pressed = mutableListOf<Int>()
        PapoUtils.showAlert({ pressed.add(it) }, "Update", "A new version is out.", arrayOf("Later", "Update"))
        ShadowLooper.idleMainLooper()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("A new version is out.", shadowOf(dialog).message.toString())
        // The dialog's view is a LinearLayout with one Button per label, in array order. The
        // callback gets the pressed button's index, so Update gives 1.
        val buttons = shadowOf(dialog).view as LinearLayout
        assertEquals("Update", (buttons.getChildAt(1) as Button).text)
        buttons.getChildAt(1).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(1), pressed)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun toastStoreLinksAndInstalledCheck() {
        PapoUtils.showToast("Saved", true)
        ShadowLooper.idleMainLooper()
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())

        PapoUtils.gotoHuaweiMarket("appmarket://details?id=com.example.othergame")
        ShadowLooper.idleMainLooper()
        val huawei = shadowOf(game).nextStartedActivity
        assertEquals("com.huawei.appmarket", huawei.`package`)
        // The store intent is aimed at the market app's package and carries the given link
        // unchanged as its data URI.
        assertEquals(Uri.parse("appmarket://details?id=com.example.othergame"), huawei.data)
        PapoUtils.gotoHonorMarket("honormarket://details?id=com.example.othergame")
        ShadowLooper.idleMainLooper()
        assertEquals("com.hihonor.appmarket", shadowOf(game).nextStartedActivity.`package`)

        // Robolectric's package manager knows the app under test, so its own package counts as
        // installed, while a package name it was never told about does not.
        assertTrue(PapoUtils.isAppInstalled(game, game.packageName))
        assertFalse(PapoUtils.isAppInstalled(game, "com.example.othergame"))
    }
}
