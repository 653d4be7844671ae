package com.telviro.android.frapapa

import android.webkit.JavascriptInterface

/**
 * Added to MainActivity's WebView under NAME: the page hands over the username and password that
 * the user signed in with, kept for the fingerprint sign-in.
 */
class LoginInterface {

    @JavascriptInterface
    fun saveLogin(username: String, password: String) {
        AppSettings.username = username
        AppSettings.password = password
    }

    companion object {
        const val NAME = "FrapapaApp"
    }
}
