/*
 * Persists install, login and push-token strings in preferences, each empty until set.
 */
package com.telviro.android.frapapa

import com.chibatching.kotpref.KotprefModel

object AppSettings : KotprefModel() {
    var uniqueId by stringPref()
    var username by stringPref()
    var password by stringPref()

    var firebaseToken by stringPref()
}
