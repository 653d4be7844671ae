/*
 * Runs HTTP calls through one shared Volley queue and exposes them as suspend functions that
 * resume when Volley delivers a response or an error. The companion holds process-wide state. init
 * must store the base URL before any GET or POST, because both prepend serviceUrl to their
 * relative path. The queue is built lazily from the application context on first use. POST
 * responses are parsed into a type the caller chooses, GET returns the raw string, and downloads
 * save the response bytes to a file.
 */
package com.telviro.android.frapapa.FrapapaApiClient

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.gson.reflect.TypeToken
import com.telviro.android.frapapa.App
import java.io.File
import java.lang.reflect.Type
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class ApiClient private constructor()
{
    companion object {


        const val TAG = "WebApi"
        var initialized:Boolean = false
        val instance: ApiClient by lazy { ApiClient() }
        /**
         * Built on first access, so App must already have a context. A null context throws
         * NullPointerException, and because the lazy value then stays uncomputed, the next access
         * tries again.
         */
        val volley: RequestQueue by lazy {
            val context = App.applicationContext()
            context?.let {
                return@lazy Volley.newRequestQueue(context)
            } ?: throw NullPointerException(" Initialize volley in application class")
        }
        var serviceUrl: String = ""

        /**
         * Returns an empty string when the package lookup fails.
         */
        private fun getAppVersion(): String {
            return try {
                App.applicationContext().packageManager.getPackageInfo(App.applicationContext().packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                ""
            }
        }
        fun init(context: Context, service:String) {
            initialized = true
            serviceUrl = service
        }
    }

    /**
     * Inline with a reified T so that the TypeToken captures the caller's concrete type, generic
     * arguments included, for response parsing.
     */
    suspend inline fun <reified T> makePostRequest(url: String, requestBody: String) =
        suspendCoroutine<T> { cont ->
            val t: Type = object : TypeToken<T>() {}.type
            val request = MyJsonRequest<T>(
                serviceUrl + url, Request.Method.POST,
                requestBody,
              cont,
                t
            )
            // The first timeout is 30 s with a multiplier of 2. Volley adds the timeout times the
            // multiplier on each retry, so a retry waits 90 s.
            request.retryPolicy = DefaultRetryPolicy(30_000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 2f)
            Log.i(TAG, " Request Headers: " + App.gson.toJson(request.headers) + " \n Request body: " + String(request.body) + " \n ContentType:" + request.bodyContentType)
            volley.add(request)
        }

    /**
     * Errors resume the caller with the Volley error as an exception.
     */
    suspend fun getRequest(url: String) =
        suspendCoroutine<String> { cont ->
            val request = StringRequest(
                Request.Method.GET,
                serviceUrl + url,
                Response.Listener { response ->
                    cont.resume(response)
                },
                Response.ErrorListener { error ->
                    cont.resumeWithException(error)
                })
            request.retryPolicy = DefaultRetryPolicy(
                30_000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 2f)

            Log.i(TAG, " Url:" + request.url + " \n Request Headers: " + App.gson.toJson(request.headers))
            volley.add(request)
        }


    /**
     * Uses url as given, while the GET and POST helpers prepend serviceUrl.
     */
    suspend fun downloadFile(url: String, savePath: String) = suspendCoroutine<File> {
            cont ->
        val mRequest: InputStreamRequest = InputStreamRequest(url, savePath,  cont)
        // Keeps the downloaded bytes out of Volley's response cache.
        mRequest.setShouldCache(false)
        Log.i(TAG, "Download File Url:" + mRequest.url + " \n Request Headers: " + App.gson.toJson(mRequest.headers) + " \n Save as " + savePath)
        volley.add(mRequest)
    }

}
