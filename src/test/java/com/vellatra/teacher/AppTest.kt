package com.vellatra.teacher

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

/**
 * Base of the job tests: the app under Robolectric, talking to the stand-in server (stubs/server) started
 * in-process. Each test gets a server with a fresh copy of the seed, on the same port, so the app's
 * Retrofit (built once) keeps reaching it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        private var running: StubServer? = null
        private var port = 0

        fun restartServer(): StubServer {
            running?.stop()
            val s = StubServer.start(port)
            port = s.url().substringAfterLast(':').trimEnd('/').toInt()
            System.setProperty("vellatra.server", s.url())
            running = s
            return s
        }
    }

    lateinit var server: StubServer
    val store get() = server.store
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = restartServer()
        // the device's id, which a real device always has
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708")
        // a fresh app process: the local user store's singleton would keep the previous test's database
        com.vellatra.teacher.db.UsersLocalDataSource.destroyInstance()
    }

    /** Runs the main looper until [cond] holds, letting the app's background requests finish. */
    fun waitUntil(timeoutMs: Long = 10000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not reached in $timeoutMs ms")
            Thread.sleep(20)
        }
    }

    /** Lets pending requests and main-thread work settle for a while. */
    fun settle(ms: Long = 600) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent ?: Intent(app, cls)).setup().get()

    /** The activity the given one asked to start next, or null. */
    fun next(a: Activity): Intent? = shadowOf(a).nextStartedActivity

    /** Starts the activity that [a] asked to start, as the host would. */
    fun <T : Activity> follow(a: Activity, cls: Class<T>): T {
        val intent = next(a) ?: throw AssertionError("nothing started from ${a.javaClass.simpleName}")
        if (intent.component?.className != cls.name) throw AssertionError("started ${intent.component?.className}, not ${cls.name}")
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun <V : View> Activity.v(id: Int): V = findViewById(id)

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /** Every text shown under [v], in layout order. */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Logs in as the user of [phone] through the app's own preferences, as LoginActivity leaves them. */
    fun loggedIn(id: String, phone: String, type: String) {
        com.vellatra.teacher.utils.SPUtil.put(app, "user_id", id)
        com.vellatra.teacher.utils.SPUtil.put(app, "user_mobile", phone)
        com.vellatra.teacher.utils.SPUtil.put(app, "app_type", type)
        com.vellatra.teacher.utils.SPUtil.put(app, "app_login", true)
    }
}

/** The device's geocoder, for tests that give the device a place: every location resolves to [addresses]. */
@Implements(Geocoder::class)
class DeviceGeocoder {
    companion object {
        var addresses: List<Address> = emptyList()

        @JvmStatic @Implementation
        fun isPresent() = true
    }

    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = addresses
}
