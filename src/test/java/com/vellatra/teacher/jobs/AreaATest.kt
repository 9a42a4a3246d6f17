/*
 * Runs the app's first screens under Robolectric against the in-process test server, one job per
 * test. Each test launches activities, taps views and reads back their texts, preferences and
 * started intents. The helpers share one pattern: act, advance the main looper with idle or tap,
 * then poll with waitUntil or expectRows until the server's answer reaches the views. Server data
 * is changed through store before a screen loads, and login state through loggedIn, so each test
 * builds its own world. Started intents can be read only once, because Robolectric's queues drop
 * what they return.
 */
package com.vellatra.teacher.jobs

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.vellatra.teacher.AppTest
import com.vellatra.teacher.DeviceGeocoder
import com.vellatra.teacher.R
import com.vellatra.teacher.model.MessageModel
import com.vellatra.teacher.model.TeacherModel
import com.vellatra.teacher.services.LocationService
import com.vellatra.teacher.ui.ApplySuccessActivity
import com.vellatra.teacher.ui.GuideActivity
import com.vellatra.teacher.ui.MainActivity
import com.vellatra.teacher.ui.SplashActivity
import com.vellatra.teacher.ui.WebActivity
import com.vellatra.teacher.ui.main.MainFragment
import com.vellatra.teacher.ui.main.MyFragment
import com.vellatra.teacher.ui.main.StudentFragment
import com.vellatra.teacher.ui.main.TeacherFragment
import com.vellatra.teacher.ui.my.HelpDetailActivity
import com.vellatra.teacher.ui.student.StudentActivity
import com.vellatra.teacher.utils.SPUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.Store
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

/** Jobs 1-13: start, guide, tabs, privacy prompt, location, city dialog, home, notification, the tabs, web and success pages. */
class AreaATest : AppTest() {
    /**
     * The three permissions the splash screen asks for on a first run. j1 compares them as a set,
     * so order doesn't matter; other tests grant them up front.
     */
    private val perms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE)

    /**
     * Advances the main looper's clock by ms and runs whatever becomes due, so delayed posts such
     * as the splash timer fire without real waiting.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Reads a raw value from the app's share_data preferences in its stored type, or null when the
     * key is absent; mode 0 is MODE_PRIVATE.
     */
    private fun sp(key: String): Any? = app.getSharedPreferences("share_data", 0).all[key]

    /** The main screen with the privacy prompt already agreed to, once the home list has loaded. */
    private fun home(): MainActivity {
        // With the flag already "1", MainActivity shows no privacy dialog, as j4 checks, so tests
        // start straight on the home list.
        SPUtil.put(app, "app_private_protocol", "1")
        val a = launch(MainActivity::class.java)
        // Either outcome ends the wait, so a city without teachers, where only the empty view
        // shows, returns too.
        waitUntil { rows(a.v(R.id.rvMain_recommended)).isNotEmpty() || a.v<View>(R.id.tvMain_empty).visibility == View.VISIBLE }
        return a
    }

    private fun rowViews(rv: RecyclerView): List<View> {
        // The list is not laid out on its own here. A 1080 px width and up to 6000 px of height
        // give view holders to the rows that fit.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1080, rv.measuredHeight)
        // Positions without a laid-out holder give null and are dropped, so rows beyond the
        // measured height are missing from the result.
        return (0 until (rv.adapter?.itemCount ?: 0)).mapNotNull { rv.findViewHolderForAdapterPosition(it)?.itemView }
    }

    /** The first text of each row. */
    private fun rows(rv: RecyclerView): List<String> = if (rv.visibility != View.VISIBLE) emptyList() else rowViews(rv).map { texts(it).first() }
    /**
     * Clicks the first row whose visible texts include text; first throws if no row matches.
     */
    private fun clickRow(rv: RecyclerView, text: String) = rowViews(rv).first { texts(it).contains(text) }.performClick()

    /** Waits until the list shows [expected]. */
    private fun expectRows(rv: RecyclerView, vararg expected: String) {
        // Polls for up to 5 s, since answers come from the server on background threads.
        try {
            waitUntil(5000) { rows(rv) == expected.toList() }
        } catch (e: AssertionError) {
            // On timeout the comparison runs again through assertEquals, so the failure shows the
            // expected and actual rows instead of only a timeout.
            assertEquals(expected.toList(), rows(rv))
        }
    }

    private fun tap(a: Activity, id: Int) {
        // performClick runs the handler at once; the 300 ms that follow let posted work and popups
        // appear.
        a.v<View>(id).performClick()
        idle(300)
    }

    /** The rows of the popup window the app showed last. */
    private fun popup(): View = shadowOf(app).latestPopupWindow!!.contentView
    /**
     * Popups with more than one list name them rvLayout_two or rvLayout_three, which the caller
     * passes.
     */
    private fun popupList(id: Int = R.id.rvLayout_list): RecyclerView = popup().findViewById(id)

    private fun search(a: Activity, id: Int, text: String) {
        val et = a.v<EditText>(id)
        et.setText(text)
        // Triggers the field's editor action handling as the keyboard's search key would, so the
        // screen reads the text just set.
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    /** A finger drag on [v] from [fromY] to [toY]. */
    private fun drag(v: View, fromY: Float, toY: Float) {
        // All events share one down time, as the events of one gesture do.
        val t = SystemClock.uptimeMillis()
        // Each event goes through dispatchTouchEvent, so parents can intercept it, and is recycled
        // once sent.
        fun ev(action: Int, y: Float) = MotionEvent.obtain(t, t, action, 100f, y, 0).also { v.dispatchTouchEvent(it); it.recycle() }
        ev(MotionEvent.ACTION_DOWN, fromY)
        // Five equal steps: from 800 to 200 each step is 120 px, far past the touch slop, so the
        // pull begins on the first move.
        val step = (toY - fromY) / 5
        for (i in 1..5) ev(MotionEvent.ACTION_MOVE, fromY + step * i)
        ev(MotionEvent.ACTION_UP, toY)
        // Lets the release animation run before the caller checks the list.
        idle(300)
    }

    /** Pulls up for a page the server no longer has: the rows stay, with no empty view over them, and the footer closes. */
    private fun loadEmptyPage(a: Activity, sw: Int, rv: RecyclerView, error: Int) {
        // Row count before the pull; the empty page must leave it unchanged.
        val n = rows(rv).size
        drag(a.v(sw), 800f, 200f)
        // Each poll advances 50 ms of looper time; the list's translationY returns to 0 only once
        // the footer has closed.
        waitUntil { idle(50); rv.translationY == 0f }
        // Both values go into one list, so a failure shows the count and the error view's
        // visibility together.
        assertEquals(listOf(n, View.GONE), listOf(rows(rv).size, a.v<View>(error).visibility))
    }

    /**
     * Checks each given activity's queue first, then the application's. Each read removes the
     * intent, so one tap's intent can be read only once.
     */
    private fun started(vararg from: Activity): Intent? = from.firstNotNullOfOrNull { next(it) } ?: shadowOf(app).nextStartedActivity

    /**
     * The ids 901 to 919 that j9 adds all start with 9, so j9 can remove them by that prefix while
     * the seed teachers stay.
     */
    private fun teacher(id: String, name: String) = Store.Teacher().also {
        it.id = id; it.name = name; it.city = "上海"; it.province = "上海"; it.subjectStr = ",数学"; it.pic = "pics/teacher_1.png"
    }

    @Test
    fun j1() {
        val splash = launch(SplashActivity::class.java)
        // first run: the permissions are asked for, nothing moves on until they are given
        assertEquals(perms.toSet(), shadowOf(splash).lastRequestedPermission.requestedPermissions.toSet())
        // The permission dialog is recorded as a started activity with this action. Reading it
        // removes it, so the later null checks see only what comes after.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next(splash)!!.action)
        // Three seconds pass with the request unanswered, and the splash must not move on.
        idle(3000)
        assertNull(next(splash))
        shadowOf(app).grantPermissions(*perms)
        // All three results are 0, which is PERMISSION_GRANTED.
        splash.onRequestPermissionsResult(1240, perms, IntArray(3))
        // Two seconds after the answer nothing has started yet, and 600 ms more reaches the guide,
        // so the delay lies between 2000 and 2600 ms.
        idle(2000)
        assertNull(next(splash))
        idle(600)
        follow(splash, GuideActivity::class.java)
        // The splash finishes itself as it hands over.
        assertTrue(splash.isFinishing)
        // later starts go to the main screen
        val again = launch(SplashActivity::class.java)
        // With permissions already granted no prompt appears, and 2600 ms is enough to move on.
        idle(2600)
        follow(again, MainActivity::class.java)
        // refused permissions: it still goes on
        shadowOf(app).denyPermissions(*perms)
        val denied = launch(SplashActivity::class.java)
        // -1 is PERMISSION_DENIED for each of the three.
        denied.onRequestPermissionsResult(1240, perms, IntArray(3) { -1 })
        idle(2600)
        follow(denied, MainActivity::class.java)
    }

    @Test
    fun j2() {
        // Granted beforehand, so the splash moves on by its timer alone.
        shadowOf(app).grantPermissions(*perms)
        val splash = launch(SplashActivity::class.java)
        idle(2600)
        val guide = follow(splash, GuideActivity::class.java)
        // The first-start flag is stored as boolean true by the time the guide shows.
        assertEquals(true, sp("app_first_start"))
        val vp = guide.v<ViewPager>(R.id.vpGuide)
        assertEquals(3, vp.adapter!!.count)
        val pages = (0 until vp.childCount).map { vp.getChildAt(it) as ImageView }
        // Each page is checked by the drawable resource it was made from, in page order.
        assertEquals(listOf(R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3), pages.map { shadowOf(it.drawable).createdFromResId })
        // tapping the first page does nothing
        pages[0].performClick()
        idle(100)
        assertNull(next(guide))
        // Moves to the last page before tapping it; pages[2] is the third child.
        vp.currentItem = 2
        pages[2].performClick()
        idle(100)
        follow(guide, MainActivity::class.java)
        assertTrue(guide.isFinishing)
    }

    @Test
    fun j3() {
        val a = home()
        val accent = app.getColor(R.color.colorAccent)
        val black = app.getColor(R.color.text_black)
        val tabs = listOf(R.id.tvMain_main, R.id.tvMain_teacher, R.id.tvMain_studio, R.id.tvMain_my)
        fun colors() = tabs.map { a.v<TextView>(it).currentTextColor }
        // Only visible fragments are listed, so each tap must leave exactly one showing.
        fun shown() = a.supportFragmentManager.fragments.filter { it.isVisible }.map { it.javaClass.simpleName }
        // The home tab starts in the accent colour and the others in black.
        assertEquals(listOf(accent, black, black, black), colors())
        tap(a, R.id.lyMain_teacher)
        assertEquals(listOf("TeacherFragment"), shown())
        assertEquals(listOf(black, accent, black, black), colors())
        tap(a, R.id.lyMain_studio)
        assertEquals(listOf("StudentFragment"), shown())
        tap(a, R.id.lyMain_my)
        assertEquals(listOf("MyFragment"), shown())
        assertEquals(listOf(black, black, black, accent), colors())
        tap(a, R.id.lyMain_main)
        assertEquals(listOf("MainFragment"), shown())
        assertEquals(listOf(accent, black, black, black), colors())
        // Back once warns; more than 2 s later it warns again; a second Back within 2 s exits
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertEquals("再按一次退出程序", toast())
        assertFalse(a.isFinishing)
        Thread.sleep(2100) // the app measures the wall clock
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        // A second toast shows the late press warned again instead of exiting.
        assertEquals(2, ShadowToast.shownToastCount())
        assertFalse(a.isFinishing)
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertTrue(a.isFinishing)
    }

    @Test
    fun j4() {
        val a = launch(MainActivity::class.java)
        waitUntil { a.supportFragmentManager.findFragmentByTag("protocol") != null }
        val dialog = a.supportFragmentManager.findFragmentByTag("protocol") as DialogFragment
        val root = dialog.requireView()
        // The dialog's first child is the WebView holding the policy.
        val web = (root as android.view.ViewGroup).getChildAt(0) as android.webkit.WebView
        assertEquals(server.url() + "page/privacy", shadowOf(web).lastLoadedUrl)
        val buttons = texts(root)
        // The WebView contains no TextView, so only the two button labels are read.
        assertEquals(listOf("不同意", "同意"), buttons)
        buttonIn(root, "同意").performClick()
        idle(100)
        // Agreeing stores the string "1", the same value home() sets in advance.
        assertEquals("1", sp("app_private_protocol"))
        assertNull(a.supportFragmentManager.findFragmentByTag("protocol"))
        assertFalse(a.isFinishing)
        // the next start does not ask again
        val b = launch(MainActivity::class.java)
        settle()
        assertNull(b.supportFragmentManager.findFragmentByTag("protocol"))
    }

    private fun buttonIn(root: View, text: String): Button {
        if (root is Button && root.text == text) return root
        // Searches depth-first. runCatching swallows the AssertionError from a subtree without the
        // button and moves on to the next child. A found button returns from buttonIn itself,
        // since the lambda is inlined.
        if (root is android.view.ViewGroup) for (i in 0 until root.childCount) runCatching { return buttonIn(root.getChildAt(i), text) }
        // Reached when neither this view nor any of its children holds the button.
        throw AssertionError("no button $text")
    }

    @Test
    @Config(shadows = [DeviceGeocoder::class])
    fun j5() {
        shadowOf(app).grantPermissions(*perms)
        val lm = app.getSystemService(LocationManager::class.java)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.2304; longitude = 121.4737; time = System.currentTimeMillis() }
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The device reports this as its last known GPS location; DeviceGeocoder turns any
        // location into the address below.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        DeviceGeocoder.addresses = listOf(Address(Locale.CHINA).apply {
            adminArea = "上海市"; locality = "上海市"; subLocality = "浦东新区"; thoroughfare = "世纪大道"; latitude = fix.latitude; longitude = fix.longitude
        })
        // Published, so this seed demand joins the students list checked below.
        store.demand("302").pubState = "1"
        val a = home()
        // before the place is known: no city, every teacher; the three tabs have been opened once
        assertEquals("", a.text(R.id.tvMain_address))
        expectRows(a.v(R.id.rvMain_recommended), "王明", "李华", "张芳", "赵强")
        tap(a, R.id.lyMain_teacher)
        tap(a, R.id.lyMain_studio)
        tap(a, R.id.lyMain_main)
        // MainActivity asked to start LocationService, but Robolectric only records the request,
        // so the test builds and runs the service itself.
        val started = shadowOf(app).nextStartedService
        assertEquals(LocationService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(LocationService::class.java, started).create().startCommand(0, 1).get()
        // The city shows as 上海 although adminArea and locality both read 上海市, because the trailing
        // 市 is dropped.
        waitUntil { a.text(R.id.tvMain_address) == "上海" }
        // Once the location is known, the home list narrows from four teachers to the two in that
        // city.
        expectRows(a.v(R.id.rvMain_recommended), "王明", "李华")
        assertEquals("上海", a.text(R.id.tvTeacher_address))
        expectRows(a.v(R.id.rvTeacher), "王明", "李华")
        assertEquals("上海", a.text(R.id.tvStudent_address))
        expectRows(a.v(R.id.rvStudent), "英语提兴趣", "数学打基础拔高")
        assertEquals("上海", sp("app_select_city"))
        // Each address part is stored under its own key, with 市 dropped from the first two.
        assertEquals(listOf("上海", "上海", "浦东新区", "世纪大道"), listOf("Address_AdminArea", "Address_Locality", "Address_SubLocality", "Address_Thoroughfare").map { sp(it) })
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // The service stops itself once the place is known.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun j6() {
        val a = home()
        tap(a, R.id.tvMain_address)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val grid = dialog.findViewById<RecyclerView>(R.id.rvDialog_city)
        val sp1 = dialog.findViewById<Spinner>(R.id.spDialog_1)
        val sp2 = dialog.findViewById<Spinner>(R.id.spDialog_2)
        // Waits until the province spinner has filled, which shows the dialog's data has loaded.
        waitUntil { (sp1.adapter?.count ?: 0) > 30 }
        // The grid lists the hot cities in this order.
        assertEquals(listOf("上海", "北京", "天津", "重庆", "苏州", "杭州", "福州", "广州", "厦门", "武汉", "深圳"), rows(grid))
        // closing changes nothing
        dialog.findViewById<View>(R.id.ivDialog_close).performClick()
        assertFalse(dialog.isShowing)
        // Nothing was stored, so the key is still absent.
        assertNull(sp("app_select_city"))
        // a hot city
        tap(a, R.id.tvMain_address)
        clickRow(grid, "北京")
        // Confirming stores the city, shows it, and reloads the home list for it.
        dialog.findViewById<View>(R.id.btnDialog_confirm).performClick()
        assertEquals("北京", sp("app_select_city"))
        assertEquals("北京", a.text(R.id.tvMain_address))
        expectRows(a.v(R.id.rvMain_recommended), "张芳")
        // a hot city, then a province and city from the spinners: the spinner city wins
        tap(a, R.id.tvMain_address)
        clickRow(grid, "上海")
        // Picks by label. The pause lets the city spinner refill for the chosen province before
        // its entry is selected.
        sp1.setSelection((0 until sp1.adapter.count).first { sp1.adapter.getItem(it) == "浙江省" })
        idle(100)
        sp2.setSelection((0 until sp2.adapter.count).first { sp2.adapter.getItem(it) == "杭州市" })
        idle(100)
        dialog.findViewById<View>(R.id.btnDialog_confirm).performClick()
        // The spinner choice replaces the hot city picked just before, and is stored without its 市
        // suffix.
        assertEquals("杭州", sp("app_select_city"))
        assertEquals("杭州", a.text(R.id.tvMain_address))
        expectRows(a.v(R.id.rvMain_recommended), "赵强")
        // The Teachers tab follows the same city.
        tap(a, R.id.lyMain_teacher)
        assertEquals("杭州", a.text(R.id.tvTeacher_address))
        expectRows(a.v(R.id.rvTeacher), "赵强")
    }

    @Test
    fun j7() {
        val a = home()
        expectRows(a.v(R.id.rvMain_recommended), "王明", "李华", "张芳", "赵强")
        // No unread dot shows while logged out.
        assertEquals(View.GONE, a.v<View>(R.id.ivMain_message_red).visibility)
        // banners: the first opens its own page, the last has none
        val pager = a.v<android.view.ViewGroup>(R.id.ivMain_banner).getChildAt(0) as ViewPager
        // Three banners appear once the server's list has arrived.
        waitUntil { pager.adapter?.count == 3 }
        pager.getChildAt(0).performClick()
        // Each banner passes its page address to the started activity as the url extra.
        assertEquals(server.url() + "page/summer", started(a)!!.getStringExtra("url"))
        pager.getChildAt(1).performClick()
        assertEquals(server.url() + "page/trust", started(a)!!.getStringExtra("url"))
        // Without smooth scrolling, the third page is in place before the tap; it is the pager's
        // last child.
        pager.setCurrentItem(2, false)
        idle(100)
        pager.getChildAt(pager.childCount - 1).performClick()
        // The third banner starts nothing.
        assertNull(started(a))
        // a subject shortcut opens the Teachers tab on that subject; "找老师" clears it; a university shortcut
        clickRow(a.v(R.id.rvMain_subjects), "英语")
        idle(300)
        // The shortcut sets the subject filter's label and filters the Teachers list by it.
        assertEquals("英语", a.text(R.id.tvTeacher_k))
        expectRows(a.v(R.id.rvTeacher), "李华")
        tap(a, R.id.lyMain_main)
        tap(a, R.id.ivMain_f)
        assertEquals(listOf("科目", "高校"), listOf(a.text(R.id.tvTeacher_k), a.text(R.id.tvTeacher_g)))
        expectRows(a.v(R.id.rvTeacher), "王明", "李华", "张芳", "赵强")
        tap(a, R.id.lyMain_main)
        clickRow(a.v(R.id.rvMain_optimization), "复旦大学")
        idle(300)
        assertEquals("复旦大学", a.text(R.id.tvTeacher_g))
        expectRows(a.v(R.id.rvTeacher), "王明")
        // a recommended teacher, the search bar
        tap(a, R.id.lyMain_main)
        clickRow(a.v(R.id.rvMain_recommended), "张芳")
        // The row's teacher reaches the profile screen as a TeacherModel parcelable under data.
        assertEquals("张芳", started(a)!!.getParcelableExtra<TeacherModel>("data")!!.name)
        tap(a, R.id.lyMain_search)
        assertEquals("com.vellatra.teacher.ui.search.SearchActivity", started(a)!!.component!!.className)
    }

    @Test
    fun j8() {
        // A teacher account that has an unread message in the seed.
        loggedIn("101", "13800000001", "2")
        val a = home()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitUntil { nm.getNotification(291) != null }
        assertEquals(View.VISIBLE, a.v<View>(R.id.ivMain_message_red).visibility)
        val n = nm.getNotification(291)
        assertEquals("订单已确认", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("您申请的初二数学需求已确认,请尽快支付。", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Today's date is stored as the day the notification was shown;
        // messageNotificationOnlyForUnreadAndOncePerDay relies on it.
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date()), sp("app_today_date"))
        // The notification's intent targets the app's own package.
        assertEquals(app.packageName, shadowOf(n.contentIntent).savedIntent.`package`)
        // Sending it starts the message screen, which Robolectric records as a started intent.
        n.contentIntent.send()
        idle(100)
        val msg = started(a)!!
        assertEquals("message", msg.getStringExtra("type"))
        // The detail screen is built from that same intent, so it shows what the notification
        // points to.
        val detail = Robolectric.buildActivity(HelpDetailActivity::class.java, msg).setup().get()
        // Texts are compared trimmed, so whitespace around them doesn't matter.
        assertEquals(listOf("我的消息", "订单已确认", "2024-06-05", "您申请的初二数学需求已确认,请在订单中完成支付后查看上课信息。"), texts(detail.window.decorView).map { it.trim() })
    }

    @Test
    fun j9() {
        // A preselected city, so the list holds that city's teachers from the start.
        SPUtil.put(app, "app_select_city", "上海")
        (1..19).forEach { store.teachers.add(teacher("${900 + it}", "老师$it")) }
        // The two seed teachers in that city plus the 19 added make 21, one more than the 20 rows
        // of the first page.
        val a = home()
        tap(a, R.id.lyMain_teacher)
        val rv = a.v<RecyclerView>(R.id.rvTeacher)
        waitUntil { rows(rv).size == 20 }
        // The seed teachers come first.
        assertEquals(listOf("王明", "李华"), rows(rv).take(2))
        // load more: the 21st
        drag(a.v(R.id.swTeacher), 800f, 200f)
        // Pulling up loads the second page, which holds the 21st teacher.
        waitUntil { rows(rv).size == 21 }
        // A third pull gets an empty page.
        loadEmptyPage(a, R.id.swTeacher, rv, R.id.flTeacher_error)
        // keyword; an empty keyword brings all back; the header closes after the answer
        search(a, R.id.etTeacher_search, "王")
        // Only one teacher's name contains the keyword.
        expectRows(rv, "王明")
        idle(300); assertEquals(0f, rv.translationY)
        search(a, R.id.etTeacher_search, "")
        waitUntil { rows(rv).size == 20 }
        // Removed on the server only; the list changes after the refresh below.
        store.teachers.removeIf { it.id.startsWith("9") }
        // pull to refresh shows the server's current list
        drag(a.v(R.id.swTeacher), 200f, 900f)
        expectRows(rv, "王明", "李华")
        // subject popup, tapping it again clears it
        tap(a, R.id.lyTeacher_k)
        clickRow(popupList(), "英语")
        assertEquals("英语", a.text(R.id.tvTeacher_k))
        expectRows(rv, "李华")
        tap(a, R.id.lyTeacher_k)
        clickRow(popupList(), "英语")
        assertEquals("科目", a.text(R.id.tvTeacher_k))
        // Choosing the same subject again clears the filter, and the label returns to its
        // placeholder.
        expectRows(rv, "王明", "李华")
        // grade popup
        tap(a, R.id.lyTeacher_n)
        clickRow(popupList(R.id.rvLayout_two), "初二")
        assertEquals("初二", a.text(R.id.tvTeacher_n))
        expectRows(rv, "王明")
        tap(a, R.id.lyTeacher_n)
        clickRow(popupList(R.id.rvLayout_two), "初二")
        expectRows(rv, "王明", "李华") // the user sees each answer before the next choice
        // university popup
        tap(a, R.id.lyTeacher_g)
        clickRow(popupList(), "复旦大学")
        // The university filter keeps only one teacher.
        expectRows(rv, "王明")
        tap(a, R.id.lyTeacher_g)
        clickRow(popupList(), "复旦大学")
        expectRows(rv, "王明", "李华")
        // screen: sex 女, then reset
        tap(a, R.id.lyTeacher_s)
        clickRow(popupList(R.id.rvLayout_two), "女")
        expectRows(rv, "李华")
        // Reset clears the sex choice from inside the popup.
        popup().findViewById<View>(R.id.tvLayout_reset).performClick()
        expectRows(rv, "王明", "李华")
        // a row opens the profile
        clickRow(rv, "李华")
        assertEquals("李华", started(a)!!.getParcelableExtra<TeacherModel>("data")!!.name)
    }

    @Test
    fun j10() {
        // Same city as in j9.
        SPUtil.put(app, "app_select_city", "上海")
        store.demand("302").pubState = "1"
        store.demand("302").purpose = "提兴趣" // a single purpose, without a comma
        (1..19).forEach { store.demands.add(0, Store.Demand().also { d -> d.qId = "${800 + it}"; d.uid = "201"; d.subject = "物理"; d.purpose = ",打基础"; d.pubState = "1" }) }
        // The 19 demands added above, for user 201 with qIds 801 to 819, were put at the store's
        // front; with the two seed demands they make 21.
        val a = home()
        tap(a, R.id.ivMain_t) // "找学生" opens the Students tab with no filter
        assertEquals(listOf("StudentFragment"), a.supportFragmentManager.fragments.filter { it.isVisible }.map { it.javaClass.simpleName })
        val rv = a.v<RecyclerView>(R.id.rvStudent)
        waitUntil { rows(rv).size == 20 }
        // Row titles join subject and purpose with the commas removed: 物理 and ,打基础 give 物理打基础, and
        // 302's comma-free purpose gives 英语提兴趣. The seed demands still lead, although the added
        // ones were inserted before them.
        assertEquals(listOf("英语提兴趣", "数学打基础拔高", "物理打基础"), rows(rv).take(3))
        // load more, then pull to refresh
        drag(a.v(R.id.swStudent), 800f, 200f)
        waitUntil { rows(rv).size == 21 }
        // The third pull returns an empty page.
        loadEmptyPage(a, R.id.swStudent, rv, R.id.flStudent_error)
        // All the added qIds start with 8, and the seed ones, such as 301, don't.
        store.demands.removeIf { it.qId.startsWith("8") }
        drag(a.v(R.id.swStudent), 200f, 900f)
        expectRows(rv, "英语提兴趣", "数学打基础拔高")
        // The keyword matches a demand whose title doesn't contain it, so the search looks beyond
        // the title.
        search(a, R.id.etStudent_search, "耐心")
        expectRows(rv, "英语提兴趣")
        search(a, R.id.etStudent_search, "")
        expectRows(rv, "英语提兴趣", "数学打基础拔高")
        tap(a, R.id.lyStudent_n)
        clickRow(popupList(R.id.rvLayout_two), "初二")
        assertEquals("初二", a.text(R.id.tvStudent_n))
        expectRows(rv, "数学打基础拔高")
        idle(300); assertEquals(0f, rv.translationY) // the header closes after the answer
        tap(a, R.id.lyStudent_n)
        clickRow(popupList(R.id.rvLayout_two), "初二")
        expectRows(rv, "英语提兴趣", "数学打基础拔高")
        tap(a, R.id.lyStudent_k)
        clickRow(popupList(), "英语")
        expectRows(rv, "英语提兴趣")
        tap(a, R.id.lyStudent_k)
        clickRow(popupList(), "英语")
        expectRows(rv, "英语提兴趣", "数学打基础拔高")
        tap(a, R.id.lyStudent_s)
        // This popup keeps its list under rvLayout_three.
        clickRow(popupList(R.id.rvLayout_three), "有针对性")
        expectRows(rv, "数学打基础拔高")
        clickRow(rv, "数学打基础拔高")
        // The demand's id reaches the next screen as the qId extra.
        assertEquals("301", started(a)!!.getStringExtra("qId"))
    }

    @Test
    fun j11() {
        // logged out: a greeting only; login-gated entries go to the login screen
        var a = home()
        tap(a, R.id.lyMain_my)
        // Logged out, the greeting is the parent default and the phone line is empty.
        assertEquals(listOf("家长您好", ""), listOf(a.text(R.id.tvMy_name), a.text(R.id.tvMy_phone)))
        tap(a, R.id.lyMy_order)
        assertEquals("com.vellatra.teacher.ui.login.SelectLoginActivity", started(a)!!.component!!.className)
        // a teacher: name, certification flags stored, unread dot
        loggedIn("101", "13800000001", "2")
        a = home()
        tap(a, R.id.lyMain_my)
        // The teacher's name comes from the server and is put before the greeting.
        waitUntil { a.text(R.id.tvMy_name) == "王明,老师您好" }
        assertEquals(listOf("TEL: 13800000001", "认证中心"), listOf(a.text(R.id.tvMy_phone), a.text(R.id.tvMy_certification)))
        // The four certification flags from the server are stored as strings.
        assertEquals(listOf("1", "1", "1", "1"), listOf("user_authState", "user_authCard", "user_authCert", "user_authDegree").map { sp(it) })
        waitUntil { a.v<View>(R.id.ivMy_message_red).visibility == View.VISIBLE }
        // The collection entry is hidden for teachers; the parent's screen below opens it.
        assertEquals(View.GONE, a.v<View>(R.id.lyMy_collection).visibility)
        val entries = mapOf(R.id.lyMy_certification to "certification.CertificationStartActivity", R.id.lyMy_data to "data.TeacherDataActivity",
                R.id.lyMy_order to "order.OrderActivity", R.id.lyMy_help to "my.HelpActivity", R.id.ivMy_setting to "setting.SettingActivity",
                R.id.lyMy_about to "my.AboutActivity", R.id.lyMy_contact to "setting.ContactActivity", R.id.ivMy_message to "my.MessageActivity")
        // Each entry must start a class whose name ends with the listed suffix, and the suffix is
        // the failure message.
        entries.forEach { (id, cls) -> tap(a, id); assertTrue(cls, started(a)!!.component!!.className.endsWith(cls)) }
        // a parent: name from ParentInfo, kept in the local user table
        loggedIn("201", "13900000001", "1")
        a = home()
        tap(a, R.id.lyMain_my)
        waitUntil { a.text(R.id.tvMy_name) == "陈女士,家长您好" }
        assertEquals(listOf("TEL: 13900000001", "我的发布"), listOf(a.text(R.id.tvMy_phone), a.text(R.id.tvMy_certification)))
        // getInstance returns the singleton that AppTest clears before each test, so its data came
        // from this test's parent login.
        assertTrue(com.vellatra.teacher.db.UsersLocalDataSource.getInstance(app, com.vellatra.teacher.utils.schedulers.SchedulerProvider.getInstance()).hasData())
        tap(a, R.id.lyMy_certification)
        // For a parent, the same entry opens a list labelled 我的发布.
        assertEquals("我的发布", started(a)!!.getStringExtra("label"))
        tap(a, R.id.lyMy_collection)
        assertEquals("我的收藏", started(a)!!.getStringExtra("label"))
        tap(a, R.id.lyMy_order)
        // The parent's orders open with type student.
        assertEquals("student", started(a)!!.getStringExtra("type"))
    }

    @Test
    fun j12() {
        val a = home()
        val pager = a.v<android.view.ViewGroup>(R.id.ivMain_banner).getChildAt(0) as ViewPager
        waitUntil { pager.adapter?.count == 3 }
        pager.getChildAt(1).performClick()
        // follow checks the started intent is for WebActivity before building it.
        val web = follow(a, WebActivity::class.java)
        val wv = web.v<android.webkit.WebView>(R.id.wWeb)
        assertEquals(server.url() + "page/trust", shadowOf(wv).lastLoadedUrl)
        // The chrome client is driven directly, as WebView events would drive it.
        val chrome = shadowOf(wv).webChromeClient
        chrome.onProgressChanged(wv, 40)
        // Progress is passed straight to the bar.
        assertEquals(40, web.v<ProgressBar>(R.id.progressWeb).progress)
        chrome.onReceivedTitle(wv, "认证老师")
        chrome.onProgressChanged(wv, 100)
        // At 100 the bar is hidden and the received title is shown.
        assertEquals(View.GONE, web.v<View>(R.id.progressWeb).visibility)
        assertEquals("认证老师", web.text(R.id.tvWeb_title))
        // a file input whose picker is cancelled is answered with null
        val answers = mutableListOf<Array<android.net.Uri>?>()
        // The callback records every answer, so a list of exactly one null shows a single
        // cancelled answer.
        chrome.onShowFileChooser(wv, { answers.add(it) }, object : android.webkit.WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        })
        // The picker intent the page started gets back RESULT_CANCELED with no data.
        shadowOf(web).receiveResult(next(web)!!, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null), answers)
        // The back button finishes the screen.
        tap(web, R.id.ivWeb_back)
        assertTrue(web.isFinishing)
    }

    @Test
    fun j13() {
        loggedIn("101", "13800000001", "2")
        SPUtil.put(app, "user_authState", "1")
        // In this city one demand is listed.
        SPUtil.put(app, "app_select_city", "北京")
        val a = home()
        tap(a, R.id.lyMain_studio)
        expectRows(a.v(R.id.rvStudent), "语文找技巧")
        clickRow(a.v(R.id.rvStudent), "语文找技巧")
        val student = follow(a, StudentActivity::class.java)
        // The demand's details have loaded once its name is shown.
        waitUntil { student.text(R.id.tvStudent_name).isNotEmpty() }
        tap(student, R.id.tvStudent_apply)
        // Clicks the confirm button of the dialog that the apply tap opened.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnDialog_confirm).performClick()
        // The screen finishes once the server accepts the application.
        waitUntil { student.isFinishing }
        val done = follow(student, ApplySuccessActivity::class.java)
        assertEquals(listOf("提交成功", "完成", "预约成功", "预约成功", "请耐心等待客服联系"), texts(done.window.decorView))
        // The server now holds a kind 2 order linking teacher 101 with demand 303.
        assertTrue(store.orders.any { it.kind == "2" && it.tId == "101" && it.qId == "303" })
        tap(done, R.id.tvApply_complete)
        assertTrue(done.isFinishing)
    }

    @Test
    fun privacyDisagreeClosesAndAsksAgain() {
        val a = launch(MainActivity::class.java)
        waitUntil { a.supportFragmentManager.findFragmentByTag("protocol") != null }
        // Refusing closes the dialog.
        buttonIn((a.supportFragmentManager.findFragmentByTag("protocol") as DialogFragment).requireView(), "不同意").performClick()
        idle(100)
        assertNull(a.supportFragmentManager.findFragmentByTag("protocol"))
        // Nothing is stored, so the next launch asks again.
        assertNull(sp("app_private_protocol"))
        val b = launch(MainActivity::class.java)
        waitUntil { b.supportFragmentManager.findFragmentByTag("protocol") != null }
    }

    @Test
    fun publishAndMessagesFollowLoginAndRole() {
        var a = home()
        tap(a, R.id.ivMain_active)
        // Logged out, both entries lead to the login choice.
        assertEquals("com.vellatra.teacher.ui.login.SelectLoginActivity", started(a)!!.component!!.className)
        tap(a, R.id.ivMain_message)
        assertEquals("com.vellatra.teacher.ui.login.SelectLoginActivity", started(a)!!.component!!.className)
        loggedIn("101", "13800000001", "2")
        a = home()
        tap(a, R.id.ivMain_active)
        // A teacher can't publish: no screen starts, and an alert explains why.
        assertNull(started(a))
        assertEquals("抱歉,家长用户才可以", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        tap(a, R.id.ivMain_message)
        assertEquals("com.vellatra.teacher.ui.my.MessageActivity", started(a)!!.component!!.className)
        loggedIn("201", "13900000001", "1")
        a = home()
        tap(a, R.id.ivMain_active)
        val demand = started(a)!!
        // A parent opens the demand form in add mode.
        assertEquals(listOf("com.vellatra.teacher.ui.demand.DemandActivity", "add"), listOf(demand.component!!.className, demand.getStringExtra("label")))
    }

    @Test
    fun messageNotificationOnlyForUnreadAndOncePerDay() {
        loggedIn("102", "13800000002", "2")
        // Every message is marked read by this user.
        store.messages.forEach { it.readBy.add("102") }
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        var a = home()
        settle(1500)
        assertEquals(View.GONE, a.v<View>(R.id.ivMain_message_red).visibility)
        // With nothing unread there is no dot and no notification.
        assertTrue(nm.allNotifications.isEmpty())
        // one unread message: notified
        store.messages[1].readBy.remove("102")
        // A new home screen runs the check again.
        home()
        waitUntil { nm.getNotification(291) != null }
        assertEquals("暑期活动", nm.getNotification(291).extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // still unread, but the same day: not again
        app.getSystemService(NotificationManager::class.java).cancelAll()
        a = home()
        waitUntil { a.v<View>(R.id.ivMain_message_red).visibility == View.VISIBLE }
        settle(1500)
        // The date stored with the first notification holds back a second one on the same day,
        // while the dot still shows.
        assertTrue(nm.allNotifications.isEmpty())
    }

    @Test
    fun listsShowTheirEmptyViewForNoDataOrNoServer() {
        // This city has no seed data, so every list shows its empty view.
        SPUtil.put(app, "app_select_city", "天津")
        val a = home()
        // The home list itself is hidden, not just empty.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(a.v<View>(R.id.tvMain_empty).visibility, a.v<View>(R.id.rvMain_recommended).visibility))
        tap(a, R.id.lyMain_teacher)
        waitUntil { a.v<View>(R.id.flTeacher_error).visibility == View.VISIBLE }
        tap(a, R.id.lyMain_studio)
        waitUntil { a.v<View>(R.id.flStudent_error).visibility == View.VISIBLE }
        // a city with data hides them
        tap(a, R.id.tvStudent_address)
        val dialog = ShadowDialog.getLatestDialog()
        clickRow(dialog.findViewById(R.id.rvDialog_city), "上海")
        dialog.findViewById<View>(R.id.btnDialog_confirm).performClick()
        expectRows(a.v(R.id.rvStudent), "数学打基础拔高")
        assertEquals(View.GONE, a.v<View>(R.id.flStudent_error).visibility)
        expectRows(a.v(R.id.rvMain_recommended), "王明", "李华")
        assertEquals(View.GONE, a.v<View>(R.id.tvMain_empty).visibility)
        // the server out of reach: a refresh empties the list and shows the error view
        server.stop()
        // The refresh can't reach the server.
        drag(a.v(R.id.swStudent), 200f, 900f)
        waitUntil { a.v<View>(R.id.flStudent_error).visibility == View.VISIBLE }
        // rows reads a hidden list as empty, so this holds whether the list was emptied or hidden.
        assertEquals(emptyList<String>(), rows(a.v(R.id.rvStudent)))
    }
}
