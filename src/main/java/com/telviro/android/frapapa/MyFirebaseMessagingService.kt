package com.telviro.android.frapapa

import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MyFirebaseMessagingService: FirebaseMessagingService() {
    companion object
    {
        const   val TAG = "FirebaseMessageService"
    }
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    // [START receive_message]
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // Stays empty when the data payload has no "url" key, so the notification below then gets
        // an empty url.
        var url: String = ""
        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.data)
                // Map keys are unique, so at most one GO_TO_URL broadcast is sent per message.
                for (entry in remoteMessage.data)
                {
                    if (entry.key == "url") {
                        url = entry.value

                        val intent = Intent(MainActivity.GO_TO_URL)
                        intent.putExtra(MainActivity.DESTINATION_URL, entry.value)
                        LocalBroadcastManager.getInstance(App.applicationContext()).sendBroadcast(intent)
                    }

                }

        }

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            Log.d(TAG, "Message Notification Body: ${it.body}")
            // Launched in the application scope on IO, so sending the notification can outlive
            // this callback.
            App.instance.applicationScope.launch(Dispatchers.IO)
            {
                App.instance.sendNotification( it.title.orEmpty() , it.body.orEmpty(), url )
            }
        }
    }
    // [END receive_message]

    // [START on_new_token]
    /**
     * Called when the FCM registration token is generated or refreshed.
     */
    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token: $token")

        // Store the FCM registration token and send it to the app server.
        sendRegistrationToServer(token)
    }
    // [END on_new_token]

    private fun scheduleJob() {
    }

    private fun handleNow() {
        Log.d(TAG, "Short lived task is done.")
    }

    /**
     * Persist token to the app server.
     *
     * @param token The new token.
     */
    private fun sendRegistrationToServer(token: String) {
        // The token is saved before the upload is launched, so it stays stored whatever the upload
        // does.
        AppSettings.firebaseToken = token
        App.instance.applicationScope.launch(Dispatchers.IO)
        {
            App.instance.sendToken()
        }
    }


}
