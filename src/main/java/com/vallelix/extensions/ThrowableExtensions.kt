/*
 * Writes the message and stack trace to Android's error log.
 */
package com.vallelix.extensions

import android.util.Log

/** Logs the error under [tag]. Crash reporting is not rebuilt. */
fun Throwable.logOrReport(tag: String) {
    Log.e(tag, message, this)
}
