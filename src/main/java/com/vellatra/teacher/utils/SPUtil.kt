package com.vellatra.teacher.utils

import android.content.Context

/**
 * Reads and writes the SharedPreferences file "share_data". Values are Strings or Booleans; the
 * type of the default decides which one get reads.
 */
object SPUtil {
    private const val FILE_NAME = "share_data"

    fun put(context: Context, key: String, value: Any) {
        val editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit()
        if (value is Boolean) {
            editor.putBoolean(key, value)
        } else {
            editor.putString(key, value.toString())
        }
        editor.apply()
    }

    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(context: Context, key: String, defaultObject: T): T {
        val sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
        return if (defaultObject is Boolean) {
            sp.getBoolean(key, defaultObject) as T
        } else {
            sp.getString(key, defaultObject as String?) as T
        }
    }

    fun remove(context: Context, key: String) {
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().remove(key).apply()
    }
}
