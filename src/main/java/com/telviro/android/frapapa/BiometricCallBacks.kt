/*
 * Four no-argument callbacks reporting biometric authentication outcomes to implementers.
 */
package com.telviro.android.frapapa

interface BiometricCallBacks {

    fun onAuthenticationError()
    fun onAuthenticationSucceeded()
    fun onAuthenticationFailed()
    fun requireBiometric()
}
