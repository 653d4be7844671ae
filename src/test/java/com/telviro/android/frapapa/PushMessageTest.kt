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
    private val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))

    @Test
    fun messageLoadsItsUrlAndPostsANotificationThatOpensIt() {
        val activity = launchMainActivity()
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        service.onMessageReceived(RemoteMessage(Bundle()))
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
        val notification = notifications.allNotifications.single()
        assertEquals("Announcements", notification.channelId)
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Half price today", notification.extras.getString(Notification.EXTRA_TEXT))

        val tap = shadowOf(notification.contentIntent).savedIntent
        val opened = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        assertEquals(promo, shadowOf(opened.webview).lastLoadedUrl)
        assertEquals(MainActivity.baseUrl, shadowOf(launchMainActivity().webview).lastLoadedUrl)
    }
}
