package com.telviro.android.frapapa

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Hands the page's events to MainActivity's callbacks. The first finished page after
 * MainActivity's onCreate asks it for the biometric sign-in.
 */
class CustomWebClient(
    private val activity: BiometricCallBacks,
    private val onStarted: (String?) -> Unit,
    private val onFinished: (WebView?, String?) -> Unit,
    private val onError: (String?) -> Unit
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        onStarted(url)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        onFinished(view, url)
        if (!BiometricHelper.checkLogin) {
            BiometricHelper.checkLogin = true
            activity.requireBiometric()
        }
    }

    // The WebView calls this form for errors of the main frame only, on every API level.
    @Deprecated("Deprecated in Java")
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        onError(description)
    }
}
