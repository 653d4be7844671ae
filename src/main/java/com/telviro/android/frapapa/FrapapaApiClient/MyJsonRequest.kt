package com.telviro.android.frapapa.FrapapaApiClient

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonRequest
import com.telviro.android.frapapa.App
import java.lang.reflect.Type
import java.nio.charset.Charset
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Sends requestBody as the JSON body and resumes the continuation with the reply parsed into
 * clazz by App.gson. A Volley error, or a reply that does not parse, resumes it with that error.
 */
class MyJsonRequest<T>(
    url: String,
    method: Int,
    requestBody: String,
    continuation: Continuation<T>,
    private val clazz: Type
) : JsonRequest<T>(method, url, requestBody,
    Response.Listener { response -> continuation.resume(response) },
    Response.ErrorListener { error -> continuation.resumeWithException(error) }
) {
    override fun parseNetworkResponse(response: NetworkResponse): Response<T> {
        return try {
            val json = String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET)))
            Response.success(App.gson.fromJson<T>(json, clazz), HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: Exception) {
            Response.error(ParseError(e))
        }
    }
}
