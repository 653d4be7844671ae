/*
 * Checks the update offer at launch. An ApiServerStub serves update-changelog.json with a given
 * latestVersionCode, and routeHere sends download.sampleapp.example's https requests to it. The
 * latest dialog is read after up to three seconds. Code 2 must bring "Update available" with two
 * buttons, and code 1 no dialog.
 */
package com.telviro.android.frapapa

import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowDialog
import stubs.ApiServerStub

@RunWith(FrapapaTestRunner::class)
class UpdateCheckTest {

    private fun launchWithUpdate(versionCode: Int): AlertDialog? = ApiServerStub().use { server ->
        server.routeHere("download.sampleapp.example")
        server.serve("update-changelog.json", """{"latestVersion":"1.$versionCode","latestVersionCode":$versionCode,
            "url":"https://download.sampleapp.example/app.apk","releaseNotes":"Fixes"}""".toByteArray())
        launchMainActivity()
        idleUntil(3000) { ShadowDialog.getLatestDialog() != null }
        // The server closes when use ends, so the dialog must appear within the wait. Null means
        // none did.
        ShadowDialog.getLatestDialog() as AlertDialog?
    }

    @Test
    fun newerVersionOffersTheUpdate() {
        val dialog = launchWithUpdate(2)!!
        assertEquals("Update available", dialog.shownTitle)
        assertEquals("Update now", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        assertEquals("Maybe later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString())
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isShown)
    }

    @Test
    fun installedVersionShowsNothing() {
        assertEquals(null, launchWithUpdate(1))
    }
}
