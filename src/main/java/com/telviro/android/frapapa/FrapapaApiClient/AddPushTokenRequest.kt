/*
 * Describes a POST to the "pushtoken" endpoint that carries a phone number, a push token, a
 * hardware id and a fixed "android" Os value.
 */
package com.telviro.android.frapapa.FrapapaApiClient

import com.android.volley.Request

class AddPushTokenRequest(
    var PhoneNumber:String,
    var Token: String,
    var HardwareId:String): IFrapapaRequest<PushTokenResponse> {
    var Os: String = "android"

    override fun getEndpoint(): String {
        return "pushtoken"
    }

    override fun getMethod(): Int {
        return Request.Method.POST
    }
}
