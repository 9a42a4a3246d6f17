/*
 * Splash screen that checks for location and phone-state permissions, then after 2.5 s routes to
 * GuideActivity on first run or to MainActivity otherwise. onPostCreate starts the check. If all
 * permissions are held, it schedules navigation and sets the one-key login theme. If they are
 * granted from the prompt, EasyPermissions calls the annotated method again. If any is denied,
 * onRequestPermissionsResult schedules navigation directly.
 */
package com.vellatra.teacher.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.chuanglan.shanyan_sdk.OneKeyLoginManager
import com.umeng.analytics.MobclickAgent
import com.vellatra.teacher.R
import com.vellatra.teacher.utils.ConfigUtils
import com.vellatra.teacher.utils.SPUtil

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

class SplashActivity : AppCompatActivity() {
    private val mHandler: Handler = Handler()
    private val mRunnable = Runnable {
        // The default false sends a fresh install to the guide, and GuideActivity stores true.
        val guideShown = SPUtil.get(this, "app_first_start", false)
        if (!guideShown) {
            startActivity(Intent(this, GuideActivity::class.java))
            finish()
        } else {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Night mode uses its own splash image
        if (Configuration.UI_MODE_NIGHT_YES == resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            findViewById<ImageView>(R.id.ivSplash).setImageResource(R.drawable.start_page_night)
        }
    }

    /**
     * EasyPermissions reruns this method once every permission in the request with this code is
     * granted, which is triggered through the forwarding below.
     */
    @AfterPermissionGranted(RC_LOCATION_CONTACTS_PERM)
    fun locationAndContactsTask() {
        val perms: Array<String> = arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE
        )
        if (EasyPermissions.hasPermissions(this, *perms)) {
            delayedHide()
            OneKeyLoginManager.getInstance().setAuthThemeConfig(ConfigUtils.getCJSConfig(this))
        } else {
            EasyPermissions.requestPermissions(this, "需要一些权限", RC_LOCATION_CONTACTS_PERM, *perms)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
        // Without them the app still goes on, with no location or one-key login
        if (requestCode == RC_LOCATION_CONTACTS_PERM && grantResults.any { it != PackageManager.PERMISSION_GRANTED }) {
            delayedHide()
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        locationAndContactsTask()
    }

    private fun delayedHide() {
        // Each call posts one more run. onDestroy removes all pending ones.
        mHandler.postDelayed(mRunnable, 2500)
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        mHandler.removeCallbacks(mRunnable)
    }

    /**
     * Leaving this empty makes the back button do nothing while the splash is shown.
     */
    override fun onBackPressed() {

    }

    companion object {
        /**
         * The same code ties the request, the annotation and the result check together.
         */
        private const val RC_LOCATION_CONTACTS_PERM = 1240
    }
}
