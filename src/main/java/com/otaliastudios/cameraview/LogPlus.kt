/*
 * Routes error, warning and info messages to android.util.Log, under the tag LogPlus unless one is
 * given.
 */
package com.otaliastudios.cameraview

import android.util.Log

object LogPlus {
    private const val TAG = "LogPlus"

    fun e(msg: String) {
        Log.e(TAG, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    fun w(msg: String) {
        Log.w(TAG, msg)
    }

    fun i(msg: String) {
        Log.i(TAG, msg)
    }
}
