/*
 * Fetches a URL's body as raw bytes and saves it to savePath, connecting Volley callbacks to a
 * coroutine continuation. On success it resumes with the File; network or write failures resume
 * with an exception.
 */
package com.telviro.android.frapapa.FrapapaApiClient

import android.util.Log
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Wraps only the error message in a plain Exception, so callers never receive the VolleyError
 * itself.
 */
class InputStreamRequest(url: String,  savePath: String, cont:Continuation<File>) : Request<ByteArray>(Method.GET, url, Response.ErrorListener() {
        error:VolleyError? ->
        cont.resumeWithException(Exception(error?.message))

    }
) {
    private  var mListener: Response.Listener<ByteArray>
    var responseHeaders: Map<String, String>? = null


    // Stores the headers for later reading and passes the body through unparsed.
    override fun parseNetworkResponse(response: NetworkResponse?): Response<ByteArray> {
        responseHeaders = response?.headers

        return Response.success(
            response?.data,
            HttpHeaderParser.parseCacheHeaders(response)
        )
    }

    override fun deliverResponse(response: ByteArray?) {
        mListener.onResponse(response)
    }

    init {
        // Writes the downloaded bytes to savePath and resumes with the saved file
        mListener = Response.Listener { result ->
            try {
                    // FileOutputStream replaces any existing file, and use closes the stream even
                    // if write throws. A null body also fails here and reaches the catch.
                    val file = File(savePath)
                    FileOutputStream(file).use { os ->
                        os.write(result)
                    }
                    cont.resume(file)

                } catch (e: Exception) {

                    Log.e("", e.message ?: "" )
                    cont.resumeWithException(e)
                }

        }


    }
}
