package com.vellatra.teacher.jobs

import android.Manifest
import com.vellatra.teacher.AppTest
import com.vellatra.teacher.ui.GuideActivity
import com.vellatra.teacher.ui.MainActivity
import com.vellatra.teacher.ui.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import android.os.Looper

class StartTest : AppTest() {
    @Test
    fun j1() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE)
        val splash = launch(SplashActivity::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertNull(next(splash))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        val guide = follow(splash, GuideActivity::class.java)
        println(texts(guide.window.decorView))
    }
}
