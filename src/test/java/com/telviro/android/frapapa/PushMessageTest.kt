/*
 * Checks MyFirebaseMessagingService's push handling. An empty message posts nothing. One with a
 * url loads it in the running MainActivity and posts a notification on the Announcements channel.
 * A second message replaces that notification, and its tap opens the newer url. The activity goes
 * to the background and comes back first, so the load must reach a stopped and resumed activity.
 */
package com.telviro.android.frapapa

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(FrapapaTestRunner::class)
class PushMessageTest {
    private val promo = "https://sampleapp.example/promo"
    private val news = "https://sampleapp.example/news"
    /**
     * Robolectric's NotificationManager shadow records posted notifications, read through
     * allNotifications.
     */
    private val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))

    @Test
    fun messageLoadsItsUrlAndPostsANotificationThatOpensIt() {
        // The user has sent the app to the background and come back to the same activity.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().restart().start().resume().get()
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        service.onMessageReceived(RemoteMessage(Bundle()))
        // A fixed wait, since nothing is expected to appear for an empty message.
        idleUntil(300) { false }
        assertTrue(notifications.allNotifications.isEmpty())
        assertEquals(MainActivity.baseUrl, shadowOf(activity.webview).lastLoadedUrl)

        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("url", promo)
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Sale")
            putString("gcm.n.body", "Half price today")
        }))
        assertTrue(idleUntil { notifications.allNotifications.isNotEmpty() })
        assertEquals(promo, shadowOf(activity.webview).lastLoadedUrl)
        // single() also checks that exactly one notification was posted.
        val notification = notifications.allNotifications.single()
        assertEquals("Announcements", notification.channelId)
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Half price today", notification.extras.getString(Notification.EXTRA_TEXT))

        // A second message before the first is tapped replaces its notification, and the tap opens the newer url.
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("url", news)
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "News")
        }))
        // The title changes on the single notification, showing the second message replaced the
        // first rather than adding one.
        assertTrue(idleUntil { notifications.allNotifications.single().extras.getString(Notification.EXTRA_TITLE) == "News" })
        // The PendingIntent's saved intent is what a tap would start, so building MainActivity
        // from it acts as the tap.
        val tap = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        val opened = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        assertEquals(news, shadowOf(opened.webview).lastLoadedUrl)
        // A launcher start afterwards still loads baseUrl, so the pushed url is not kept for later
        // launches.
        assertEquals(MainActivity.baseUrl, shadowOf(launchMainActivity().webview).lastLoadedUrl)
    }
}
