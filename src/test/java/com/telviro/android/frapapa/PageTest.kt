/*
 * Drives MainActivity's WebView through Robolectric's shadow. A main-frame error shows one
 * Connection dialog whose Retry reloads baseUrl, and the jurisdiction page shows a dialog that
 * goes back. Back leaves a foreign site for baseUrl, then walks the history or finishes, and
 * picked files reach the page's chooser callback. The field initializers give each test a fresh
 * activity.
 */
package com.telviro.android.frapapa

import android.app.Activity
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(FrapapaTestRunner::class)
class PageTest {
    private val activity = launchMainActivity()
    private val webview = activity.webview!!
    private val page = shadowOf(webview)

    /**
     * ErrorFragment instances still attached; their count shows whether a second error added
     * another dialog.
     */
    private fun errorDialogs() = activity.supportFragmentManager.fragments.filterIsInstance<ErrorFragment>()

    private fun clickDialogButton(title: String, button: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(title, dialog.shownTitle)
        val positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals(button, positive.text.toString())
        positive.performClick()
        // Running the looper here also delivers the local broadcast that the click sent, so its
        // reload is done before the caller asserts.
        idleUntil { !dialog.isShowing }
    }

    @Test
    fun loadErrorShowsOneConnectionDialogWhoseRetryLoadsHome() {
        webview.loadUrl("https://sampleapp.example/deals")
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://sampleapp.example/deals")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        page.webViewClient.onReceivedError(webview, request, error)
        idleUntil { errorDialogs().isNotEmpty() }
        // A second error while the first dialog shows must not stack another. The fixed 200 ms
        // wait gives any second dialog time to appear before the count.
        page.webViewClient.onReceivedError(webview, request, error)
        idleUntil(200) { false }
        assertEquals(1, errorDialogs().size)

        clickDialogButton("Connection error", "Retry")
        assertEquals(MainActivity.baseUrl, page.lastLoadedUrl)
        // Dismissal must have cleared App.instance.dialogIsShowing.
        assertFalse(App.instance.dialogIsShowing)
    }

    @Test
    fun jurisdictionPageShowsDialogWhoseButtonGoesBackThreePages() {
        // Runs the client's page-start and page-finish callbacks as a finished load would.
        page.performSuccessfulPageLoadClientCallbacks()
        // Four history entries with jurisdiction.html last; going back three pages from it lands
        // on /a, which is pages[0].
        val pages = listOf("/a", "/b", "/c", "/jurisdiction.html").map { MainActivity.baseUrl + it }
        pages.forEach { page.pushEntryToHistory(it) }
        webview.loadUrl(pages.last())
        idleUntil { errorDialogs().isNotEmpty() }

        clickDialogButton("Jurisdiction", "Go back")
        assertEquals(pages[0], webview.url)
    }

    @Test
    fun backGoesHomeFromAnotherSiteThenStepsBackThenLeaves() {
        page.performSuccessfulPageLoadClientCallbacks()
        page.pushEntryToHistory(MainActivity.baseUrl)
        page.pushEntryToHistory("https://payments.example/checkout")
        // The current entry is on another host, so Back is expected to load baseUrl and clear the
        // history rather than step back.
        activity.onBackPressed()
        idleUntil { page.wasClearHistoryCalled() }
        assertEquals(MainActivity.baseUrl, page.lastLoadedUrl)
        assertFalse(webview.canGoBack())

        // On baseUrl's own pages, Back steps back one entry. With no entry left, it finishes the
        // activity.
        page.pushEntryToHistory(MainActivity.baseUrl)
        page.pushEntryToHistory(MainActivity.baseUrl + "/deals")
        activity.onBackPressed()
        assertEquals(MainActivity.baseUrl, webview.url)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pickedFilesGoBackToThePage() {
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
        }
        // A document picker that offers only PDFs.
        val picker = ComponentName("com.example.files", "com.example.files.Pick")
        shadowOf(activity.packageManager).addActivityIfNotPresent(picker)
        shadowOf(activity.packageManager).addIntentFilterForActivity(picker,
            IntentFilter(Intent.ACTION_GET_CONTENT).apply { addDataType("application/pdf") })
        val answers = mutableListOf<List<Uri?>?>()
        fun pick(resultCode: Int, data: Intent?) {
            assertTrue(page.webChromeClient!!.onShowFileChooser(webview, { answers.add(it?.toList()) }, params))
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            assertTrue(activity.packageManager.queryIntentActivities(started.intent, 0).any { it.activityInfo.name == picker.className })
            shadowOf(activity).receiveResult(started.intent, resultCode, data)
        }
        val a = Uri.parse("content://media/1")
        val b = Uri.parse("content://media/2")
        // A single pick comes back in data and a multiple pick in clipData; each is expected as
        // the list of its uris, in order.
        pick(Activity.RESULT_OK, Intent().setData(a))
        pick(Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } })
        // A cancelled pick, and one that returns no data, are each answered with null at once.
        pick(Activity.RESULT_CANCELED, null)
        pick(Activity.RESULT_OK, null)
        // One answer per pick shows the callback is called exactly once each time.
        assertArrayEquals(arrayOf(listOf(a), listOf(a, b), null, null), answers.toTypedArray())
    }
}
