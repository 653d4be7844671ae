/*
 * Checks what App.onCreate and a launch leave behind: a uniqueId that a second onCreate keeps, the
 * Announcements notification channel, and MainActivity loading baseUrl.
 */
package com.telviro.android.frapapa

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(FrapapaTestRunner::class)
class LaunchTest {

    @Test
    fun launchKeepsTheIdCreatesTheChannelAndShowsTheHomePage() {
        val app = RuntimeEnvironment.getApplication() as App
        val id = AppSettings.uniqueId
        assertTrue(id.isNotEmpty())
        AppSettings.username = "2348031234567"
        // Runs onCreate again, now with a username set, to show that the id is kept rather than
        // made anew.
        app.onCreate()
        assertEquals(id, AppSettings.uniqueId)
        val channels = app.getSystemService(NotificationManager::class.java)
        assertNotNull(channels.getNotificationChannel("Announcements"))

        val activity = launchMainActivity()
        assertEquals(MainActivity.baseUrl, shadowOf(activity.webview).lastLoadedUrl)
    }
}
