/*
 * Returns a ShanYanUIConfig built with no builder settings, so every option keeps the builder's
 * default.
 */
package com.vellatra.teacher.utils

import android.content.Context
import com.chuanglan.shanyan_sdk.tool.ShanYanUIConfig

/** The one-key login page's look. */
object ConfigUtils {
    fun getCJSConfig(context: Context): ShanYanUIConfig {
        return ShanYanUIConfig.Builder().build()
    }
}
