/*
 * Checks MainActivity's fingerprint sign-in. The page's LoginInterface keeps the credentials in
 * AppSettings, and the first finished page is expected to show the BiometricPrompt only when
 * credentials are kept and biometrics are available. A success is expected to fill the page's
 * login by JavaScript. FrapapaTestRunner clears AppSettings after every test.
 */
package com.telviro.android.frapapa

import android.hardware.biometrics.BiometricManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

@RunWith(FrapapaTestRunner::class)
class FingerprintTest {

    private fun MainActivity.finishPage() {
        shadowOf(webview).webViewClient.onPageFinished(webview, MainActivity.baseUrl)
        // Runs the main looper for a fixed 200 ms, so work posted by the finished page is done
        // before the prompt is looked for.
        idleUntil(200) { false }
    }

    /**
     * Looks for the fragment under the tag that androidx.biometric's prompt is added with; its
     * presence means the prompt is up.
     */
    private fun MainActivity.prompt() = supportFragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment")

    @Test
    fun pageHandsOverTheCredentials() {
        val activity = launchMainActivity()
        val login = shadowOf(activity.webview).getJavascriptInterface(LoginInterface.NAME) as LoginInterface
        login.saveLogin("2348031234567", "secret")
        assertEquals("2348031234567", AppSettings.username)
        assertEquals("secret", AppSettings.password)
    }

    @Test
    fun firstFinishedPageAsksForTheFingerprintWhenCredentialsAreKept() {
        val biometrics = RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)
        Shadow.extract<ShadowBiometricManager>(biometrics).setCanAuthenticate(true)
        val withoutCredentials = launchMainActivity()
        withoutCredentials.finishPage()
        assertNull(withoutCredentials.prompt())

        AppSettings.username = "2348031234567"
        AppSettings.password = "secret"
        // A new launch is expected to count as a new first page, so it asks even though the first
        // launch's page already finished.
        val activity = launchMainActivity()
        activity.finishPage()
        val prompt = activity.prompt()
        assertNotNull(prompt)
        // After the prompt is removed, a second finished page must not bring it back, because
        // checkLogin is already set.
        activity.supportFragmentManager.beginTransaction().remove(prompt!!).commitNow()
        activity.finishPage()
        assertNull(activity.prompt())
    }

    @Test
    fun successFillsTheLoginWithoutTheLeadingCountryCode() {
        AppSettings.username = "2348031234567"
        AppSettings.password = "p\"w"
        val activity = launchMainActivity()
        activity.onAuthenticationSucceeded()
        // "2348031234567" becomes "8031234567" with its first three digits dropped. The quote in
        // p"w is escaped, so the script stays a valid JavaScript string.
        assertEquals("appFunc.simulateLogin(\"8031234567\",\"p\\\"w\");", shadowOf(activity.webview).lastEvaluatedJavascript)
    }
}
