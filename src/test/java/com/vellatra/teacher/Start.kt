package com.vellatra.teacher

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.vellatra.teacher.services.LocationService
import com.vellatra.teacher.ui.GuideActivity
import com.vellatra.teacher.ui.MainActivity
import com.vellatra.teacher.ui.SplashActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import java.util.Locale

/**
 * The start, not a test: runs the app from its launcher under Robolectric (its host here) against the
 * stand-in server, as a user would on a first start, printing each screen it reaches and saving a
 * screenshot of the home screen. Run it with the README's start command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [DeviceGeocoder::class], qualifiers = "w360dp-h740dp-xhdpi")
class Start : AppTest() {
    @Test
    fun start() {
        println("stand-in server at ${server.url()}")
        // the device: where it stands, as its location and geocoder services report it
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.23; longitude = 121.47; time = System.currentTimeMillis() }
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, here)
        DeviceGeocoder.addresses = listOf(Address(Locale.CHINA).apply {
            adminArea = "上海市"; locality = "上海市"; subLocality = "黄浦区"; thoroughfare = "南京东路"; latitude = here.latitude; longitude = here.longitude
        })

        val splash = launch(SplashActivity::class.java)
        show(splash)
        // the permission prompt: the user allows each one
        val request = shadowOf(splash).lastRequestedPermission
        if (request != null) {
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600))

        val guide = follow(splash, GuideActivity::class.java)
        val pager = guide.findViewById<ViewPager>(R.id.vpGuide)
        for (page in 0..2) {
            pager.currentItem = page
            shadowOf(Looper.getMainLooper()).idle()
            println("  guide page ${page + 1}")
        }
        show(guide)
        (0 until pager.childCount).map { pager.getChildAt(it) }.last().performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

        val main = follow(guide, MainActivity::class.java)
        // the privacy prompt, which the user agrees to
        waitUntil { main.supportFragmentManager.findFragmentByTag("protocol") != null }
        val prompt = main.supportFragmentManager.findFragmentByTag("protocol") as DialogFragment
        println("== ${prompt.javaClass.simpleName}: ${texts(prompt.requireView())}")
        prompt.requireView().findViewWithText("同意")?.performClick()
        // the host runs the location service that MainActivity started
        val started = shadowOf(app).nextStartedService
        if (started?.component?.className == LocationService::class.java.name) {
            Robolectric.buildService(LocationService::class.java, started).create().startCommand(0, 1)
        }
        settle(3000)
        show(main)
        val shot = File("target/home.png")
        val v = main.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        shot.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("home screen saved to ${shot.absolutePath}")
    }

    private fun show(a: Activity) = println("== ${a.javaClass.simpleName}: ${texts(a.window.decorView)}")

    private fun View.findViewWithText(t: String): View? {
        val found = ArrayList<View>()
        findViewsWithText(found, t, View.FIND_VIEWS_WITH_TEXT)
        return found.firstOrNull { (it as? android.widget.TextView)?.text?.toString() == t }
    }
}
