package com.vellatra.teacher.base

import android.content.Context
import android.provider.Settings

object Constants {

    /**
     * The device id sent to the server as userId.
     */
    fun getAndroidId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }
}
