// Stand-in for com.github.javiersantos:AppUpdater, which no registry here serves: only the members
// that MainActivity calls. start() reads the update JSON ({latestVersion, latestVersionCode, url,
// releaseNotes}) in the background and, when latestVersionCode is above the installed versionCode,
// shows the update dialog on the main thread.
package com.github.javiersantos.appupdater

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.core.content.pm.PackageInfoCompat
import com.github.javiersantos.appupdater.enums.UpdateFrom
import org.json.JSONObject
import java.net.URL

class AppUpdater(private val context: Context) {
    private var updateFrom = UpdateFrom.JSON
    private var updateJson = ""
    private var titleUpdateAvailable = ""
    private var contentUpdateAvailable = ""
    private var titleUpdateNotAvailable = ""
    private var contentUpdateNotAvailable = ""
    private var buttonUpdate = ""
    private var buttonDismiss = ""
    private var buttonDoNotShowAgain = ""
    private var cancelable = true

    /**
     * The source set here is stored but never read in this stub: start() always fetches the JSON
     * at the URL from setUpdateJSON, whereas the AppUpdater library uses UpdateFrom to choose
     * where it checks for updates, such as Google Play, GitHub, or an XML or JSON file.
     */
    fun setUpdateFrom(updateFrom: UpdateFrom) = apply { this.updateFrom = updateFrom }
    fun setUpdateJSON(url: String) = apply { updateJson = url }
    fun setTitleOnUpdateAvailable(title: String) = apply { titleUpdateAvailable = title }
    fun setContentOnUpdateAvailable(content: String) = apply { contentUpdateAvailable = content }
    fun setTitleOnUpdateNotAvailable(title: String) = apply { titleUpdateNotAvailable = title }
    fun setContentOnUpdateNotAvailable(content: String) = apply { contentUpdateNotAvailable = content }
    fun setButtonUpdate(text: String) = apply { buttonUpdate = text }
    fun setButtonDismiss(text: String) = apply { buttonDismiss = text }
    fun setButtonDoNotShowAgain(text: String) = apply { buttonDoNotShowAgain = text }
    fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }

    fun start() {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!prefs.getBoolean(KEY_SHOW, true)) return
        Thread {
            try {
                val update = JSONObject(URL(updateJson).readText())
                val info = context.packageManager.getPackageInfo(context.packageName, 0)
                if (update.getInt("latestVersionCode") > PackageInfoCompat.getLongVersionCode(info)) {
                    val url = update.getString("url")
                    Handler(Looper.getMainLooper()).post { showUpdateAvailable(url) }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Update check failed: $updateJson", e)
            }
        }.start()
    }

    private fun showUpdateAvailable(url: String) {
        if ((context as? Activity)?.isFinishing == true) return
        val builder = AlertDialog.Builder(context)
            .setTitle(titleUpdateAvailable)
            .setMessage(contentUpdateAvailable)
            .setPositiveButton(buttonUpdate) { _, _ ->
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
            .setNegativeButton(buttonDismiss, null)
            .setCancelable(cancelable)
        if (buttonDoNotShowAgain.isNotEmpty()) {
            builder.setNeutralButton(buttonDoNotShowAgain) { _, _ ->
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_SHOW, false).apply()
            }
        }
        builder.show()
    }

    companion object {
        private const val TAG = "AppUpdater"
        private const val PREFS = "AppUpdater"
        private const val KEY_SHOW = "show_update"
    }
}
