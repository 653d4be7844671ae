package com.telviro.android.frapapa

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.ApiServerStub

/**
 * The start command (README): the app as a launcher starts it, with the API server's stand-in
 * (stubs/) serving a newer update JSON on this machine. Prints what the screen shows.
 * Its name keeps it out of the default test run.
 */
@RunWith(FrapapaTestRunner::class)
class StartApp {

    @Test
    fun start(): Unit = ApiServerStub().use { server ->
        server.routeHere("apis.placeholder.example", "download.sampleapp.example")
        server.serve("update-changelog.json", """{"latestVersion":"1.1","latestVersionCode":2,
            "url":"https://download.sampleapp.example/app.apk","releaseNotes":"Fixes"}""".toByteArray())
        println("Application: ${RuntimeEnvironment.getApplication().javaClass.name}")
        val activity = launchMainActivity()
        println("Activity: ${activity.javaClass.name}")
        println("WebView: ${shadowOf(activity.webview).lastLoadedUrl}")
        idleUntil(3000) { ShadowDialog.getLatestDialog() != null }
        (ShadowDialog.getLatestDialog() as AlertDialog?)?.let { dialog ->
            val buttons = listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)
                .map { dialog.getButton(it) }.filter { it.isShown }.map { "[${it.text}]" }
            println("Dialog: ${dialog.shownTitle}")
            println("  ${dialog.findViewById<TextView>(android.R.id.message)?.text}")
            println("  ${buttons.joinToString(" ")}")
        }
    }
}
