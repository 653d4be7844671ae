/*
 * Contract for a request: its relative endpoint path and its Volley method code.
 */
package com.telviro.android.frapapa.FrapapaApiClient

interface IFrapapaRequest<TResponse> {
    fun getEndpoint(): String
    fun getMethod(): Int
}
