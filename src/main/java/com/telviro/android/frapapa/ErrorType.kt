/*
 * The two kinds of page error that ErrorFragment can show.
 */
package com.telviro.android.frapapa

enum class ErrorType {
    Connection,
    Jurisdiction
}
