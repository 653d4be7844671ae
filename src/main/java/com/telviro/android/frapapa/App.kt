/*
 * Sets up app-wide state at startup and registers this device for push messages. onCreate
 * initialises preferences, a per-install id, light mode, the API client and the notification
 * channel, then fetches the FCM token asynchronously and hands it to sendToken on an IO coroutine.
 * sendToken posts username, token and install id through Volley, suspending until the request's
 * continuation resumes. sendNotification shows a notification that opens MainActivity, optionally
 * carrying a url. The companion exposes the instance stored in onCreate, so applicationContext()
 * works only after onCreate has run.
 */
package com.telviro.android.frapapa

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.chibatching.kotpref.Kotpref
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.telviro.android.frapapa.FrapapaApiClient.AddPushTokenRequest
import com.telviro.android.frapapa.FrapapaApiClient.ApiClient
import com.telviro.android.frapapa.FrapapaApiClient.MyJsonRequest
import com.telviro.android.frapapa.FrapapaApiClient.PushTokenResponse
import java.util.UUID
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class App : Application() {

    /**
     * SupervisorJob stops one failed child from cancelling the other coroutines in this scope.
     */
    val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate() {
        super.onCreate()

        // Must run before any AppSettings access, including the uniqueId check just below.
        Kotpref.init(this)
        // The id is generated once and then persisted, so every token registration from this
        // install sends the same id.
        if (AppSettings.uniqueId.isEmpty()) {
            AppSettings.uniqueId = UUID.randomUUID().toString()
        }

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        // Must precede sendToken, which relies on ApiClient.serviceUrl and ApiClient.volley.
        ApiClient.init(this, "https://apis.placeholder.example/")

        // Until this line runs, the lateinit instance is unset and applicationContext() throws.
        instance = this

        createChannel()

        if (AppSettings.username.isNotEmpty()) {
            // Set the analytics user ID
            val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            firebaseAnalytics.setUserId(AppSettings.username)
        }

        // The callback runs later; on failure the previously stored token is left unchanged.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(TAG, "Fetching FCM registration token failed", task.exception)
                return@OnCompleteListener
            }

            // Get new FCM registration token
            val token = task.result
            // A null result is stored as "", which makes sendToken return without posting.
            AppSettings.firebaseToken = token ?: ""

            // The network call runs on the IO dispatcher, off the main thread.
            applicationScope.launch(Dispatchers.IO) {
                sendToken()
            }
        })
    }

    /**
     * Does nothing unless both the token and the username are non-empty, so before login no
     * registration is sent.
     */
    suspend fun sendToken() {
        if (AppSettings.firebaseToken.isEmpty()) return
        if (AppSettings.username.isEmpty()) return
        try {
            val request = AddPushTokenRequest(
                AppSettings.username,
                AppSettings.firebaseToken,
                AppSettings.uniqueId
            )
            val json = App.gson.toJson(request)

            // The coroutine stays suspended until MyJsonRequest resumes c; an exception resumed
            // into it is caught below.
            suspendCoroutine<PushTokenResponse> { c ->
                val type = object : TypeToken<PushTokenResponse>() {}.type
                val myRequest = MyJsonRequest(
                    url = ApiClient.serviceUrl + "pushtoken",
                    method = Request.Method.POST,
                    requestBody = json,
                    continuation = c,
                    clazz = type
                )

                // Volley adds timeout × multiplier per retry, so the 30 s timeout grows to 90 s on
                // the first retry.
                myRequest.retryPolicy = DefaultRetryPolicy(
                    30000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    2f
                )

                val requestHeaders = App.gson.toJson(myRequest.headers)
                val contentType = myRequest.bodyContentType
                Log.i("WebApi", " Request Headers: $requestHeaders \n ContentType:$contentType")

                ApiClient.volley.add(myRequest)
            }
        } catch (err: Exception) {
            // A failed registration is only logged; nothing retries it.
            Log.e("sendToken", err.message ?: "")
        }

    }

    var dialogIsShowing: Boolean = false

    /**
     * Shared by createChannel and the notification builder, so both must use the same id.
     */
    val channelId = "Announcements"

    fun createChannel() {
        val notifyManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels exist only from API 26; older versions ignore the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a NotificationChannel
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            notifyManager.createNotificationChannel(
                NotificationChannel(
                    channelId,
                    "Channel human readable title",
                    importance
                )
            )
        }
    }

    fun sendNotification(title: String, messageBody: String, url: String) {
        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP reuses a running MainActivity, closing the activities above it.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        if (url.isNotEmpty()) {
            intent.putExtra("url", url)
        }
        // FLAG_IMMUTABLE exists only from API 23, so older versions go without it. UPDATE_CURRENT
        // gives a still untapped intent this notification's url, as the notification replaces it.
        val pendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.getActivity(
                this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
            )
        } else {
            PendingIntent.getActivity(
                this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_notifi_icon)
            .setColor(ContextCompat.getColor(this, R.color.brandGreen))
            .setContentTitle(title)
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(soundUri)
            .setContentIntent(pendingIntent)

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Every notification uses id 0 and request code 0, so each new one replaces the previous
        // notification and its intent.
        notificationManager.notify(0, notificationBuilder.build())
    }

    companion object {

        val TAG: String = "APP"

        lateinit var instance: App

        fun applicationContext(): Context {
            return instance.applicationContext
        }

        val gson: Gson
            get() {
                // Builds a fresh Gson on every access; Date fields use this format.
                return GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()
            }

    }

    var pendingUrl: String? = null

}
