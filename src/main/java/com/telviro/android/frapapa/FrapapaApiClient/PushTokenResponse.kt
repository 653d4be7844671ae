package com.telviro.android.frapapa.FrapapaApiClient

/**
 * The reply of the pushtoken endpoint. Nothing reads a member of it.
 */
class PushTokenResponse
