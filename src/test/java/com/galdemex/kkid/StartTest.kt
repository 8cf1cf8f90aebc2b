/*
 * Robolectric tests of LauncherActivity's first-run privacy prompt: accepting starts the game by
 * intent action, finishes the launcher and stores consent so a second launch skips the prompt;
 * declining calls System.exit(0) and starts nothing. kaleIDInitialized and kaleID are static on
 * KaleAppManager and outlive an activity, so reset() clears them before each test and before the
 * second launch. SharedPreferences keep their values within one test.
 */
package com.galdemex.kkid

import android.content.Context
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun reset() {
        KaleAppManager.kaleIDInitialized = false
        KaleAppManager.kaleID = null
    }

    /**
     * setup() takes the activity through create, start and resume, and idling the main looper then
     * runs what it posted, so the prompt or the started intent exists before any assertion.
     */
    private fun launch() = Robolectric.buildActivity(LauncherActivity::class.java).setup().get().also {
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun firstRunShowsPrivacyAndAcceptStartsGame() {
        val launcher = launch()
        val title = launcher.findViewById<TextView>(R.id.privacy_title)
        assertEquals(" Privacy Policy", title.text.toString())
        assertNull(shadowOf(launcher).nextStartedActivity)

        launcher.findViewById<View>(R.id.btn_privacy_yes).performClick()
        assertEquals("com.mellero.apps.papotownspaceship.game", shadowOf(launcher).nextStartedActivity.action)
        assertTrue(launcher.isFinishing)
        assertNull(launcher.findViewById(R.id.privacy_title))

        // The next run remembers the consent and goes straight to the game.
        reset()
        val again = launch()
        assertNull(again.findViewById(R.id.privacy_title))
        assertNotNull(shadowOf(again).nextStartedActivity)
        // Consent is stored as the int 1 under kaid_privacy, in the preferences file named after
        // the package.
        assertEquals(1, again.getSharedPreferences(again.packageName, Context.MODE_PRIVATE).getInt("kaid_privacy", 0))
    }

    @Test
    fun declineClosesTheApp() {
        val launcher = launch()
        val exits = mutableListOf<Int>()
        val previous = System.getSecurityManager()
        // checkExit records the status and throws, so System.exit cannot end the test JVM.
        // checkPermission is emptied so that no other permission check is refused while this
        // manager is set. The finally block puts the previous manager back.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission) {}
            override fun checkExit(status: Int) {
                exits.add(status)
                throw SecurityException("exit")
            }
        })
        try {
            launcher.findViewById<View>(R.id.btn_privacy_no).performClick()
        } catch (expected: SecurityException) {
        } finally {
            System.setSecurityManager(previous)
        }
        assertEquals(listOf(0), exits)
        assertTrue(launcher.isFinishing)
        assertNull(shadowOf(launcher).nextStartedActivity)
    }
}
