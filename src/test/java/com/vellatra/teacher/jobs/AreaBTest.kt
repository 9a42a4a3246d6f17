/*
 * Robolectric tests walk the app's My tab the way a user would: choosing a role, SMS and one-key
 * login, agreement links, the about page, the favourites and published-demand lists, help,
 * messages, settings with cache clearing and logout, feedback with a camera or gallery picture
 * that is cropped, and the contact page. Each test seeds the backend held by the inherited `store`
 * and `server`, or logs in through `loggedIn`, before it opens a screen, because the screens load
 * their data as they open. Navigation goes through `tap`, which clicks and then settles, and
 * `follow`, which picks up the activity that another one started. Results are then read from the
 * views, from toasts, from the `share_data` preferences through `sp`, and from what `store`
 * recorded.
 */
package com.vellatra.teacher.jobs

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.telephony.TelephonyManager
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.soundcloud.android.crop.CropImageActivity
import com.sun.net.httpserver.HttpServer
import com.vellatra.teacher.AppTest
import com.vellatra.teacher.R
import com.vellatra.teacher.db.UsersLocalDataSource
import com.vellatra.teacher.ui.MainActivity
import com.vellatra.teacher.ui.WebActivity
import com.vellatra.teacher.ui.demand.DemandActivity
import com.vellatra.teacher.ui.demand.DemandDetailActivity
import com.vellatra.teacher.ui.login.LoginActivity
import com.vellatra.teacher.ui.login.SelectLoginActivity
import com.vellatra.teacher.ui.my.AboutActivity
import com.vellatra.teacher.ui.my.CollectActivity
import com.vellatra.teacher.ui.my.HelpActivity
import com.vellatra.teacher.ui.my.HelpDetailActivity
import com.vellatra.teacher.ui.my.MessageActivity
import com.vellatra.teacher.ui.my.setting.ContactActivity
import com.vellatra.teacher.ui.my.setting.FeedbackActivity
import com.vellatra.teacher.ui.my.setting.SettingActivity
import com.vellatra.teacher.ui.teacher.TeacherActivity
import com.vellatra.teacher.utils.SPUtil
import com.vellatra.teacher.utils.schedulers.SchedulerProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress

/**
 * The tests share nothing through fields; each one rebuilds its screens from `myTab`, `launch` or
 * `loginScreen`.
 */
class AreaBTest : AppTest() {
    /** The My tab of the main screen, as the user opens it. */
    private fun myTab(): MainActivity {
        // Clicking `lyMain_my` is the same switch a user makes, so the My tab runs its own loading
        // path rather than being set up directly.
        val main = launch(MainActivity::class.java)
        main.findViewById<View>(R.id.lyMain_my).performClick()
        settle()
        return main
    }

    private fun tap(a: Activity, id: Int) {
        // `settle()` follows every click so the caller reads the screen after the click's
        // follow-up work, not while it is still pending.
        a.findViewById<View>(id).performClick()
        settle()
    }

    /**
     * Reads the raw stored object, so the type matters: `app_type` is compared as the String "2"
     * while `app_login` is the Boolean true, and an absent key gives null.
     */
    private fun sp(key: String): Any? = app.getSharedPreferences("share_data", Context.MODE_PRIVATE).all[key]

    /** The rows the list shows, laid out as on screen. */
    private fun rows(rv: RecyclerView): List<View> {
        // A detached RecyclerView has no size, so nothing is bound until it is measured and laid
        // out; 1080×1920 px is exact. `findViewHolderForAdapterPosition` gives null for rows off
        // screen, so the `!!` holds only while every row fits, as with the 2–3 row lists here.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun dialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        settle()
    }

    /**
     * While logged out, the certification entry leads to the role choice, and the role picked
     * decides which login title appears. The extra `settle()` lets the login page finish its
     * start-up work.
     */
    private fun loginScreen(teacher: Boolean): LoginActivity {
        val main = myTab()
        tap(main, R.id.lyMy_certification)
        val select = follow(main, SelectLoginActivity::class.java)
        tap(select, if (teacher) R.id.tvLogin_teacher else R.id.tvLogin_j)
        return follow(select, LoginActivity::class.java).also { settle() }
    }

    @Test
    fun j14() {
        val main = myTab()
        tap(main, R.id.ivMy_message) // not logged in: the role choice comes first
        val select = follow(main, SelectLoginActivity::class.java)
        assertTrue(texts(select.window.decorView).containsAll(listOf("我是老师", "我是家长")))
        tap(select, R.id.tvLogin_teacher)
        // Choosing teacher stores `app_type` as "2" (parent is "1", see j17) and closes the role
        // screen, so Back does not return to it.
        assertEquals("2", sp("app_type"))
        assertTrue(select.isFinishing)
        val login = follow(select, LoginActivity::class.java)
        assertEquals("老师登录", login.text(R.id.tvLogin_title))
    }

    @Test
    fun j15() {
        val login = loginScreen(teacher = false)
        assertEquals("家长登录", login.text(R.id.tvLogin_title))
        val phone = login.findViewById<EditText>(R.id.etLogin_phone)
        // A 7-digit number is refused by the code button itself, before any request is sent.
        phone.setText("1390000")
        tap(login, R.id.tvLogin_code)
        assertEquals("请正确输入手机号码", toast())
        phone.setText("13912345678")
        // A valid phone without a requested code is refused at login.
        tap(login, R.id.btnLogin)
        assertEquals("请获取验证码", toast())
        tap(login, R.id.tvLogin_code)
        // The code request is asynchronous; once it succeeds, the button turns into a disabled
        // countdown whose text ends in 秒.
        waitUntil { toast() == "验证码已发送" }
        assertTrue(login.text(R.id.tvLogin_code).endsWith("秒"))
        assertFalse(login.findViewById<View>(R.id.tvLogin_code).isEnabled)
        // Enters the code that the fake backend issued for this phone, so the login succeeds.
        login.findViewById<EditText>(R.id.etLogin_code).setText(store.codes["13912345678"])
        tap(login, R.id.btnLogin)
        waitUntil { login.isFinishing }
        assertEquals("登录成功", toast())
        // A successful login stores the parent's id, phone and a login flag, and the My tab then
        // shows "TEL: " followed by the phone.
        val parent = store.parentByPhone("13912345678")
        assertEquals(parent.id, sp("user_id"))
        assertEquals("13912345678", sp("user_mobile"))
        assertEquals(true, sp("app_login"))
        assertEquals("TEL: 13912345678", myTab().text(R.id.tvMy_phone))
    }

    @Test
    fun j16() {
        val login = loginScreen(teacher = true) // the one-key page was asked for at once, and is not available
        assertFalse(login.isFinishing)
        // With mobile data off, the one-key button only shows a toast.
        tap(login, R.id.tvLogin_yi)
        assertEquals("此功能需要打开移动网络", toast())
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setDataEnabled(true)
        // Clears earlier toasts so `toast()` reflects only the second tap; with data on, no toast
        // comes and the page stays on SMS login without logging in.
        ShadowToast.reset()
        tap(login, R.id.tvLogin_yi)
        assertNull(toast())
        assertFalse(login.isFinishing) // still on SMS login, not logged in
        assertNull(sp("app_login"))
        assertTrue(login.findViewById<View>(R.id.tvLogin_code).isEnabled)
        assertTrue(login.findViewById<View>(R.id.btnLogin).isShown)
    }

    @Test
    fun j17() {
        val login = loginScreen(teacher = true)
        // The agreement text is set after the page opens, so the test waits for it before reading
        // its spans.
        waitUntil { login.text(R.id.tvLogin_xie) == "登录即代表同意用户协议和隐私政策" }
        val xie = login.findViewById<TextView>(R.id.tvLogin_xie)
        val text = xie.text as Spanned
        // Sorted by start offset so index 0 is the link that comes first in the text, the user
        // agreement.
        val links = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
        assertEquals(listOf("用户协议", "隐私政策"), links.map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) })
        links[0].onClick(xie)
        val web = follow(login, WebActivity::class.java)
        // The first link opens WebActivity loading the backend's agreement page.
        assertEquals(server.url() + "page/agreement", shadowOf(web.findViewById<android.webkit.WebView>(R.id.wWeb)).lastLoadedUrl)
        links[1].onClick(xie)
        // The second link is checked through the started intent's `url` extra alone.
        assertEquals(server.url() + "page/privacy", next(login)!!.getStringExtra("url"))
        // `btnLogin_other` toggles the role both ways, rewriting the title, its own label and
        // `app_type` each time.
        tap(login, R.id.btnLogin_other) // switch to parent login
        assertEquals("家长登录", login.text(R.id.tvLogin_title))
        assertEquals("老师登录", login.text(R.id.btnLogin_other))
        assertEquals("1", sp("app_type"))
        tap(login, R.id.btnLogin_other)
        assertEquals("老师登录", login.text(R.id.tvLogin_title))
        assertEquals("2", sp("app_type"))
    }

    @Test
    fun j18() {
        val main = myTab()
        tap(main, R.id.lyMy_about)
        val about = follow(main, AboutActivity::class.java)
        // The version label is read from the about page as it is shown.
        assertEquals("版本号: 1.1.2", about.text(R.id.tvAbout_version))
        tap(about, R.id.tvAbout_xie)
        val web = follow(about, WebActivity::class.java)
        // The about page's agreement link loads a bundled asset, and the next line confirms that
        // the asset ships with the app.
        assertEquals("file:///android_asset/private_data.html", shadowOf(web.findViewById<android.webkit.WebView>(R.id.wWeb)).lastLoadedUrl)
        assertTrue(app.assets.list("")!!.contains("private_data.html"))
        tap(about, R.id.ivAbout_back)
        assertTrue(about.isFinishing)
    }

    @Test
    fun j19() {
        // Logged in as parent 201 with role "1"; adding 103 to the favourites gives the list its
        // second row.
        loggedIn("201", "13900000001", "1")
        store.parent("201").favs.add("103")
        val main = myTab()
        tap(main, R.id.lyMy_collection)
        val collect = follow(main, CollectActivity::class.java)
        val rv = collect.v<RecyclerView>(R.id.rvCollect)
        // The list loads asynchronously, so the test waits for both rows before laying them out.
        waitUntil { rv.adapter!!.itemCount == 2 }
        assertEquals("我的收藏", collect.text(R.id.tvCollect_title))
        val rows = rows(rv)
        assertEquals(listOf("王明", "张芳"), rows.map { it.findViewById<TextView>(R.id.tvLayout_name).text.toString() })
        assertEquals(View.GONE, collect.findViewById<View>(R.id.flCollect_error).visibility)
        // Tapping the second row opens that teacher's page, which shows the same name.
        rows[1].performClick()
        val teacher = follow(collect, TeacherActivity::class.java)
        waitUntil { texts(teacher.window.decorView).any { it.contains("张芳") } }
    }

    @Test
    fun j20() {
        // Once logged in, the same certification entry opens this parent's published demands
        // instead of the role choice.
        loggedIn("201", "13900000001", "1")
        val main = myTab()
        tap(main, R.id.lyMy_certification)
        val collect = follow(main, CollectActivity::class.java)
        assertEquals("我的发布", collect.text(R.id.tvCollect_title))
        val rv = collect.v<RecyclerView>(R.id.rvCollect)
        waitUntil { rv.adapter!!.itemCount == 2 }
        var rows = rows(rv)
        assertEquals(2, rows.size)
        // Rows are keyed by title because the assertions do not depend on their order.
        val byTitle = rows.associateBy { it.findViewById<TextView>(R.id.tvLayout_title).text.toString() }
        val pending = byTitle.getValue("英语教学-三年级")
        assertEquals("待审核", pending.findViewById<TextView>(R.id.tvLayout_type).text.toString())
        assertEquals("已发布", byTitle.getValue("数学教学-初二").findViewById<TextView>(R.id.tvLayout_type).text.toString())
        // Only a pending demand shows `btnLayout_pay`; a published one hides it.
        assertEquals(View.GONE, byTitle.getValue("数学教学-初二").findViewById<View>(R.id.btnLayout_pay).visibility)
        // open
        byTitle.getValue("数学教学-初二").performClick()
        assertEquals("已发布", follow(collect, DemandDetailActivity::class.java).text(R.id.btnDemandDetail_type))
        // edit the pending one
        pending.findViewById<View>(R.id.btnLayout_pay).performClick()
        assertEquals("update", follow(collect, DemandActivity::class.java).intent.getStringExtra("label"))
        // add
        tap(collect, R.id.ivCollect_add)
        assertEquals("add", follow(collect, DemandActivity::class.java).intent.getStringExtra("label"))
        // delete
        pending.findViewById<View>(R.id.btnLayout_cancel).performClick()
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        waitUntil { toast() == "删除成功" }
        assertNull(store.demand("302"))
        // Re-lays out the list to check that the adapter dropped the deleted row.
        rows = rows(rv)
        assertEquals(listOf("数学教学-初二"), rows.map { it.findViewById<TextView>(R.id.tvLayout_title).text.toString() })
    }

    @Test
    fun j21() {
        val main = myTab()
        tap(main, R.id.lyMy_help)
        val help = follow(main, HelpActivity::class.java)
        val rv = help.v<RecyclerView>(R.id.rvHelp)
        waitUntil { rv.adapter!!.itemCount == 3 }
        val rows = rows(rv)
        // Each row's texts are joined, so the number prefix and the question compare as one
        // string.
        assertEquals(listOf("1、 如何发布家教需求?", "2、 老师如何完成认证?", "3、 订单如何支付?"), rows.map { texts(it).joinToString() })
        rows[1].performClick()
        val detail = follow(help, HelpDetailActivity::class.java)
        assertEquals("使用帮助", detail.text(R.id.tvHelpDetail_title))
        assertEquals("老师如何完成认证?", detail.text(R.id.tvHelpDetail_t))
        assertTrue(detail.text(R.id.tvHelpDetail_c).startsWith("在“我的-认证中心”提交实名"))
        // Help entries hide the time field, which message entries fill in (see j22).
        assertFalse(detail.findViewById<View>(R.id.tvHelpDetail_time).isShown)
    }

    @Test
    fun j22() {
        // Logged in as teacher 101 with role "2".
        loggedIn("101", "13800000001", "2")
        val main = myTab()
        tap(main, R.id.ivMy_message)
        val msgs = follow(main, MessageActivity::class.java)
        val rv = msgs.v<RecyclerView>(R.id.rvMessage)
        waitUntil { rv.adapter!!.itemCount == 3 }
        val rows = rows(rv)
        assertEquals(listOf("欢迎使用", "暑期活动", "订单已确认"), rows.map { it.findViewById<TextView>(R.id.tvLayout_title).text.toString() })
        // Opening the list marks every message as read by this user in the backend.
        assertTrue(store.messages.all { "101" in it.readBy })
        // A plain message opens the shared detail page titled as messages, with its title and date
        // filled in.
        rows[2].performClick()
        val detail = follow(msgs, HelpDetailActivity::class.java)
        assertEquals("我的消息", detail.text(R.id.tvHelpDetail_title))
        assertEquals(listOf("订单已确认", "2024-06-05"), listOf(detail.text(R.id.tvHelpDetail_t2), detail.text(R.id.tvHelpDetail_time)))
        assertTrue(detail.text(R.id.tvHelpDetail_c).startsWith("您申请的初二数学需求已确认"))
        // A message that carries a link opens WebActivity with that link instead.
        rows[1].performClick()
        assertEquals(server.url() + "page/summer", follow(msgs, WebActivity::class.java).intent.getStringExtra("url"))
    }

    @Test
    fun j23() {
        // Stored before login so that logout can be shown to clear it too.
        SPUtil.put(app, "user_authState", "1") // left by a certified teacher before
        loggedIn("201", "13900000001", "1")
        val main = myTab()
        val users = UsersLocalDataSource.getInstance(app, SchedulerProvider.getInstance())
        // The My tab writes the parent to SQLite asynchronously, so the wait makes the later
        // `hasData()` check meaningful.
        waitUntil { users.hasData() } // the My tab keeps the parent in SQLite
        tap(main, R.id.ivMy_setting)
        val setting = follow(main, SettingActivity::class.java)
        tap(setting, R.id.tvSetting_clear)
        assertEquals("清除缓存", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title)
        // Confirming the cache dialog closes it.
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        tap(setting, R.id.tvSetting_feedback)
        follow(setting, FeedbackActivity::class.java)
        tap(setting, R.id.tvSetting_exit)
        assertEquals("退出登录", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title)
        // Confirming logout closes settings, clears all five preference keys and empties the local
        // users table, after which the My tab shows the guest greeting and an empty phone.
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        assertTrue(setting.isFinishing)
        assertEquals(listOf(null, null, null, null, null), listOf("user_id", "user_mobile", "app_login", "app_type", "user_authState").map { sp(it) })
        assertFalse(users.hasData())
        val after = myTab()
        assertEquals(listOf("家长您好", ""), listOf(after.text(R.id.tvMy_name), after.text(R.id.tvMy_phone)))
    }

    @Test
    fun j24() {
        loggedIn("201", "13900000001", "1")
        // Granting the permissions lets the picture picker proceed without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val setting = launch(SettingActivity::class.java)
        tap(setting, R.id.tvSetting_feedback)
        val fb = follow(setting, FeedbackActivity::class.java)
        val et = fb.findViewById<EditText>(R.id.etFeedback)
        et.setText("太慢了")
        tap(fb, R.id.btnFeedback_submit)
        // "太慢了" has 3 characters, below the 10-character minimum.
        assertEquals("请输入10个字以上的反馈信息", toast())
        // a photo from the camera, written where the app asked, then cropped
        tap(fb, R.id.ivFeedback_image)
        // `tvSingle_Top` in the chooser dialog starts image capture with an `EXTRA_OUTPUT` URI for
        // the photo.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvSingle_Top).performClick()
        val shot = shadowOf(fb).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        val photo = File(app.cacheDir, "photo.png")
        Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, photo.outputStream())
        // Writes an 800×600 PNG and serves it as that URI's content, as if the camera had written
        // it there; the OK result then makes feedback start the crop.
        shadowOf(app.contentResolver).registerInputStreamSupplier(shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!) { photo.inputStream() }
        shadowOf(fb).receiveResult(shot.intent, Activity.RESULT_OK, null)
        val cropReq = shadowOf(fb).nextStartedActivityForResult
        // The crop activity is built from the request intent, because a started activity is only
        // recorded here and never run.
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, cropReq.intent).setup().get()
        waitUntil { !ShadowDialog.getLatestDialog().isShowing } // its "please wait" while it sets up the crop frame
        crop.findViewById<View>(com.soundcloud.android.crop.R.id.btn_done).performClick()
        waitUntil { crop.isFinishing }
        val cropped = shadowOf(crop)
        assertEquals(Activity.RESULT_OK, cropped.resultCode)
        // The crop's result goes back to feedback as the return from the crop request.
        shadowOf(fb).receiveResult(cropReq.intent, cropped.resultCode, cropped.resultIntent)
        et.setText("老师列表加载有点慢,希望改进")
        tap(fb, R.id.btnFeedback_submit)
        waitUntil { fb.isFinishing }
        assertEquals("反馈成功", toast())
        val f = store.feedbacks.last()
        assertEquals(listOf("201", "1", "老师列表加载有点慢,希望改进", "Android"), listOf(f.id, f.type, f.mark, f.src))
        // The last path segment of the stored picture URL keys the uploaded bytes; decoded, they
        // show a square no wider than 480 px cut from the 800×600 source.
        val bytes = store.pics.getValue(f.pic.substringAfterLast('/'))
        val pic = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(pic.width, pic.height) // cropped square
        assertTrue(pic.width <= 480)
    }

    @Test
    fun j25() {
        val main = myTab()
        tap(main, R.id.lyMy_contact)
        val contact = follow(main, ContactActivity::class.java)
        // Registers a handler for the dial intent so it can resolve, and the next started intent
        // can be checked.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_DIAL, Uri.parse("tel:000-00000000")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "dialer"; name = "Dial" } })
        tap(contact, R.id.rlContact_phone)
        val dial = next(contact)!!
        assertEquals(Intent.ACTION_DIAL to "tel:000-00000000", dial.action to dial.dataString)
        // The WeChat entry copies its ID to the clipboard and confirms with a snackbar; the
        // snackbar's action tries to open WeChat, which is not installed here, so a toast follows.
        tap(contact, R.id.rlContact_weixin)
        val cm = app.getSystemService(ClipboardManager::class.java)
        assertEquals("example01", cm.primaryClip!!.getItemAt(0).text.toString())
        val bar = contact.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_text) as TextView
        assertEquals("微信公众号复制成功", bar.text.toString())
        contact.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        assertEquals("微信未安装", toast())
    }

    /** A wrong code does not log in; the countdown gives the code button back after 60 s; a known phone gets its own account. */
    @Test
    fun loginCodeRules() {
        // no role stored yet: the page is the parent's, as the login it sends
        assertEquals("家长登录", launch(LoginActivity::class.java).text(R.id.tvLogin_title))
        // Parent role, so the phone below matches the seeded parent 201.
        SPUtil.put(app, "app_type", "1")
        val login = launch(LoginActivity::class.java)
        login.findViewById<EditText>(R.id.etLogin_phone).setText("13900000001")
        tap(login, R.id.tvLogin_code)
        waitUntil { store.codes["13900000001"] != null }
        // Picks a code that differs from the issued one: "000000" unless that is the issued code,
        // otherwise "111111".
        login.findViewById<EditText>(R.id.etLogin_code).setText("000000".takeIf { it != store.codes["13900000001"] } ?: "111111")
        tap(login, R.id.btnLogin)
        waitUntil { toast() == "登录失败" }
        assertFalse(login.isFinishing)
        assertNull(sp("app_login"))
        // Advances the main looper 61 s, past the 60 s countdown, so the button is reset and
        // enabled again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61))
        assertEquals("重新获取", login.text(R.id.tvLogin_code))
        assertTrue(login.findViewById<View>(R.id.tvLogin_code).isEnabled)
        // The code issued before the countdown ended is still accepted.
        login.findViewById<EditText>(R.id.etLogin_code).setText(store.codes["13900000001"])
        tap(login, R.id.btnLogin)
        waitUntil { login.isFinishing }
        assertEquals("201", sp("user_id")) // the seeded parent, not a new account
    }

    /** Logged out: no exit entry, and feedback asks for a role first. */
    @Test
    fun settingsLoggedOut() {
        val setting = launch(SettingActivity::class.java)
        // Logged out, the exit entry is hidden.
        assertEquals(View.GONE, setting.findViewById<View>(R.id.tvSetting_exit).visibility)
        tap(setting, R.id.tvSetting_feedback)
        follow(setting, SelectLoginActivity::class.java)
    }

    /** A new parent has no favourites and no demands: both lists show the empty view. */
    @Test
    fun emptyLists() {
        // Parent 203 starts with no favourites; removing its demands leaves the published list
        // empty too.
        loggedIn("203", "13900000003", "1")
        store.demands.removeIf { it.uid == "203" }
        for (label in listOf("我的收藏", "我的发布")) {
            // Each list is opened directly with its `label` extra, the same value that selects the
            // list's title.
            val list = launch(CollectActivity::class.java, Intent(app, CollectActivity::class.java).putExtra("label", label))
            waitUntil { list.findViewById<View>(R.id.flCollect_error).visibility == View.VISIBLE }
            assertEquals(0, list.v<RecyclerView>(R.id.rvCollect).adapter!!.itemCount)
        }
    }

    /** A success answer that carries no list: both lists show the empty view. */
    @Test
    fun listsWithoutTheirField() {
        loggedIn("203", "13900000003", "1")
        val port = server.url().substringAfterLast(':').trimEnd('/').toInt()
        server.stop()
        val bare = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        // Every path answers `{"ret":"1"}` with no list field.
        bare.createContext("/") { ex -> val b = "{\"ret\":\"1\"}".toByteArray(); ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
        bare.start()
        try {
            for (label in listOf("我的收藏", "我的发布")) {
                val list = launch(CollectActivity::class.java, Intent(app, CollectActivity::class.java).putExtra("label", label))
                waitUntil { list.findViewById<View>(R.id.flCollect_error).visibility == View.VISIBLE }
            }
        } finally {
            // Stops the bare server with no delay, even if a wait fails.
            bare.stop(0)
        }
    }

    /** The camera closed without a photo, or the screen rebuilt while it was open: nothing goes to the crop. */
    @Test
    fun feedbackCameraWithoutPhoto() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        // The controller is kept so the second pass can rebuild the screen through `recreate()`.
        val fb = Robolectric.buildActivity(FeedbackActivity::class.java).setup()
        for (rebuilt in listOf(false, true)) {
            tap(fb.get(), R.id.ivFeedback_image)
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvSingle_Top).performClick()
            // Taken before any rebuild, so the result is delivered against the original capture
            // request.
            val shot = shadowOf(fb.get()).nextStartedActivityForResult.intent
            if (rebuilt) fb.recreate()
            shadowOf(fb.get()).receiveResult(shot, if (rebuilt) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
            // A null here means no crop request was started after the result.
            assertNull(shadowOf(fb.get()).nextStartedActivityForResult)
        }
    }

    /** A picture that cannot be read comes back from the crop as an error toast; feedback then goes without a picture. */
    @Test
    fun feedbackCropError() {
        loggedIn("102", "13800000002", "2")
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val fb = launch(FeedbackActivity::class.java)
        tap(fb, R.id.ivFeedback_image)
        // `tvSingle_center` starts a pick whose result names a file that does not exist.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvSingle_center).performClick()
        val pick = shadowOf(fb).nextStartedActivityForResult
        shadowOf(fb).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(app.cacheDir, "gone.jpg"))))
        val cropReq = shadowOf(fb).nextStartedActivityForResult
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, cropReq.intent).setup().get()
        // The crop finishes at once with result code 404, and feedback turns that result into a
        // toast naming the file.
        assertTrue(crop.isFinishing)
        assertEquals(404, shadowOf(crop).resultCode)
        shadowOf(fb).receiveResult(cropReq.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        assertTrue(toast()!!.contains("gone.jpg"))
        fb.findViewById<EditText>(R.id.etFeedback).setText("证书上传按钮有时没有反应")
        tap(fb, R.id.btnFeedback_submit)
        waitUntil { fb.isFinishing }
        val f = store.feedbacks.last()
        // Without a picture, the feedback is stored with an empty `pic`.
        assertEquals(listOf("102", "2", ""), listOf(f.id, f.type, f.pic))
    }
}
