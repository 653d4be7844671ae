/*
 * Wraps androidx.biometric: checkBiometricAvailable asks BiometricManager about weak biometrics,
 * createBiometricPrompt builds a BiometricPrompt whose events run on the main executor and go to
 * the given BiometricCallBacks, and showAuthentication starts that prompt with a fixed title and a
 * "Use password" button. The prompt lives in a shared field, so createBiometricPrompt must run
 * first. Until it does, showAuthentication does nothing. A later call replaces the earlier prompt
 * and its callbacks.
 */
package com.telviro.android.frapapa

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * Shows the biometric prompt and hands its outcome to BiometricCallBacks.
 */
object BiometricHelper {

    /** Set once the first finished page after MainActivity's onCreate has asked for sign-in. */
    var checkLogin = false

    private var biometricPrompt: BiometricPrompt? = null

    fun checkBiometricAvailable(context: Context): Boolean {
        // Only BIOMETRIC_SUCCESS gives true. No hardware, nothing enrolled, or any other status
        // gives false.
        return BiometricManager.from(context)
            .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
    }

    fun createBiometricPrompt(activity: FragmentActivity, callbacks: BiometricCallBacks) {
        biometricPrompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // The error code is dropped, so a tap on "Use password", a cancel and a
                    // hardware error all reach callbacks the same way.
                    callbacks.onAuthenticationError()
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    callbacks.onAuthenticationSucceeded()
                }

                override fun onAuthenticationFailed() {
                    callbacks.onAuthenticationFailed()
                }
            })
    }

    fun showAuthentication(activity: FragmentActivity) {
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Sign in with your fingerprint")
            .setNegativeButtonText("Use password")
            .build()
        biometricPrompt?.authenticate(promptInfo)
    }
}
