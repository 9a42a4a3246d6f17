/*
 * Wraps debug logging: both d overloads write to Log.d only when isDebug() returns true, and the
 * one-argument form logs under the fixed TAG.
 */
package com.vellatra.teacher.utils

import android.util.Log

object Logger {
    private const val TAG = "测试"
    // 调试模式 true调试 false正式
    private const val isDebug = false

    fun d(tag: String, content: String) {
        if (!isDebug()) return
        Log.d(tag, content)
    }

    fun d(content: String) {
        if (!isDebug()) return
        Log.d(TAG, content)
    }

    private fun isDebug(): Boolean {
        return false
    }

}
