package com.vellatra.teacher.utils

import android.content.Context
import androidx.core.content.ContextCompat
import com.chuanglan.shanyan_sdk.tool.ShanYanUIConfig
import com.vellatra.teacher.R

/** The one-key login page's look. */
object ConfigUtils {
    fun getCJSConfig(context: Context): ShanYanUIConfig {
        return ShanYanUIConfig.Builder()
                .setNavText("一键登录")
                .setLogBtnText("本机号码一键登录")
                .setLogBtnBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent))
                .build()
    }
}
