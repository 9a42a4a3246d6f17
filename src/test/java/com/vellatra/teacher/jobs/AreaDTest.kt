/*
 * Drives the teacher app's certification, teacher-profile and parent-profile screens under
 * Robolectric and checks both the screens and the stub server's `store` records they change. `my`
 * logs a user in and opens the My tab. `tap` and `tapForResult` start child screens from the
 * intents the host recorded, and `answer` hands a finished child's result back. `pick`, `shoot`
 * and `crop` play the gallery, the camera and android-crop's screen for every picture the forms
 * need. Screens update from results at once, but the store changes only after asynchronous
 * requests, so tests poll with `waitUntil` before reading it.
 */
package com.vellatra.teacher.jobs

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.soundcloud.android.crop.CropImageActivity
import com.vellatra.teacher.AppTest
import com.vellatra.teacher.R
import com.vellatra.teacher.db.UsersLocalDataSource
import com.vellatra.teacher.ui.MainActivity
import com.vellatra.teacher.ui.my.certification.CertificationActivity
import com.vellatra.teacher.ui.my.certification.CertificationStartActivity
import com.vellatra.teacher.ui.my.data.TeacherAvatarActivity
import com.vellatra.teacher.ui.my.data.TeacherDataActivity
import com.vellatra.teacher.ui.my.edit.TeacherEditActivity
import com.vellatra.teacher.ui.my.intro.DataActivity
import com.vellatra.teacher.utils.SPUtil
import com.vellatra.teacher.utils.schedulers.SchedulerProvider
import com.vellatra.teacher.weight.WheelView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.Store
import java.io.File
import java.io.FileInputStream

class AreaDTest : AppTest() {

    /** The system's media scanner: it calls back on a thread of its own once the file is scanned. */
    @Implements(MediaScannerConnection::class)
    class ScannerShadow {
        companion object {
            @JvmStatic
            @Implementation
            fun scanFile(context: Context, paths: Array<String>, mimeTypes: Array<String>?, callback: MediaScannerConnection.OnScanCompletedListener?) {
                // Only the first path is reported back, and a null callback is skipped. The
                // listener runs on a new thread, so whatever the app does on completion happens
                // off the main looper.
                Thread { callback?.onScanCompleted(paths[0], Uri.fromFile(File(paths[0]))) }.start()
            }
        }
    }

    /** The main screen on its My tab, for a logged-in user who has granted the picture permissions. */
    private fun my(id: String, phone: String, type: String): MainActivity {
        loggedIn(id, phone, type)
        // With these permissions already granted, taps on avatar and picture views go straight to
        // the camera or gallery flows and no permission request comes first.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val main = launch(MainActivity::class.java)
        main.v<View>(R.id.lyMain_my).performClick()
        // Lets the work that the tab switch posted run before any test looks at the My tab's rows.
        settle()
        return main
    }

    /** Taps [row] on [from] and starts the screen it asks for, kept as a controller for later resumes. */
    private fun <T : Activity> tap(from: Activity, row: Int, cls: Class<T>): ActivityController<T> {
        from.v<View>(row).performClick()
        // Pops started intents one at a time until one targets `cls`. Intents started before it
        // are consumed and lost. When `next` returns null the sequence ends, and the helper
        // throws.
        val i = generateSequence { next(from) }.firstOrNull { it.component?.className == cls.name } ?: throw AssertionError("${cls.simpleName} not started")
        // `setup()` takes the screen through create, start, resume and visible. The controller is
        // returned so tests can later `pause().resume()` or `recreate()` it.
        return Robolectric.buildActivity(cls, i).setup()
    }

    /** Taps [id] on [host], which starts [cls] for a result; returns the request and the started screen. */
    private fun <T : Activity> tapForResult(host: Activity, id: Int, cls: Class<T>): Pair<Intent, T> {
        click(host, id)
        // Popping the request matters: `answer` and `receiveResult` match the result to this same
        // intent, and a later tap must not find it again.
        val i = shadowOf(host).nextStartedActivityForResult.intent
        assertEquals(cls.name, i.component?.className)
        return i to Robolectric.buildActivity(cls, i).setup().get()
    }

    /** Hands the result [child] finished with back to [host], as the system does. */
    private fun answer(host: Activity, req: Intent, child: Activity) {
        // A result is only passed back once the child has called `finish`. Delivering one from a
        // child that is still open would hide a missing finish.
        assertTrue(child.isFinishing)
        shadowOf(host).receiveResult(req, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        // The 200 ms settle lets the host's result handling, and any request it starts, run before
        // assertions.
        settle(200)
    }

    private fun click(a: Activity, id: Int) = click(a.v<View>(id))

    /**
     * Every tap through this helper waits 100 ms, so dialogs and posted UI work exist before the
     * next step.
     */
    private fun click(v: View) = v.performClick().also { settle(100) }

    private fun type(a: Activity, id: Int, s: String) = a.v<EditText>(id).setText(s)

    /**
     * `INVISIBLE` and `GONE` both count as not shown.
     */
    private fun shown(a: Activity, id: Int) = a.v<View>(id).visibility == View.VISIBLE

    /**
     * Reads from the last dialog shown, so it has to follow the tap that opens the dialog. A stale
     * dialog would be searched otherwise.
     */
    private fun <V : View> inDialog(id: Int): V = ShadowDialog.getLatestDialog().findViewById(id)

    /** Turns [wheel] of the dialog on top to [text], as a finger would. */
    private fun wheel(wheel: Int, text: String) = inDialog<WheelView>(wheel).setDefault(text)

    /** Picks [items] in the list dialog on top, then presses its OK button. */
    private fun choose(vararg items: Int) {
        // The cast fails for a framework `android.app.AlertDialog`, which is why j53's logout
        // dialog is handled separately. With no items, `choose()` only presses OK.
        val d = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // Positions are zero-based. On a multi-choice list each click toggles that item, so naming
        // a position twice unticks it. In j48, `choose(1, 4)` on the subject list gives "英语/化学".
        items.forEach { d.listView.performItemClick(null, it, it.toLong()) }
        click(d.getButton(DialogInterface.BUTTON_POSITIVE))
    }

    /** The texts of each row of the list [id], laid out as the screen shows them. */
    private fun rows(a: Activity, id: Int): List<List<String>> {
        val rv = a.v<RecyclerView>(id)
        // A fixed 1080 px width and an unbounded height make the list lay out every row. Without
        // this, rows off screen would have no view holder and the `!!` below would throw.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        rv.layout(0, 0, 1080, rv.measuredHeight)
        return (0 until rv.adapter!!.itemCount).map { texts(rv.findViewHolderForAdapterPosition(it)!!.itemView) }
    }

    /**
     * Lays the list out first so the holder at `i` exists before it is clicked.
     */
    private fun row(a: Activity, id: Int, i: Int) {
        rows(a, id)
        click(a.v<RecyclerView>(id).findViewHolderForAdapterPosition(i)!!.itemView)
    }

    /**
     * Post-incremented per picture: the first file is `photo0.png`, then `photo1.png`, and so on.
     * Names never collide within a test.
     */
    private var pictures = 0

    /**
     * A solid 800×500 image in the caller's colour. Callers use a different colour for each slot,
     * so the uploaded files differ in content. PNG is lossless, so the quality argument has no
     * effect.
     */
    private fun picture(color: Int): File = File(app.cacheDir, "photo${pictures++}.png").also { f ->
        val bmp = Bitmap.createBitmap(800, 500, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Answers the gallery that [host] opened with a new picture of [color], then crops it. */
    private fun pick(host: Activity, color: Int): File {
        val req = shadowOf(host).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, req.action)
        shadowOf(host).receiveResult(req, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture(color))))
        return crop(host)
    }

    /** Answers the camera that [host] opened: the photo is written to the place the app gave it, then cropped. */
    private fun shoot(host: Activity, color: Int): File {
        val req = shadowOf(host).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, req.action)
        val f = picture(color)
        // The app's `EXTRA_OUTPUT` Uri is where a camera would write. After this call, opening
        // that Uri through the content resolver yields the picture's bytes.
        shadowOf(app.contentResolver).registerInputStreamSupplier(req.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!) { FileInputStream(f) }
        // The result data is null because a capture reports its photo through `EXTRA_OUTPUT`, not
        // through the returned intent.
        shadowOf(host).receiveResult(req, Activity.RESULT_OK, null)
        return crop(host)
    }

    /** Answers the camera that [host] opened with a cancel: nothing goes on to the crop. */
    private fun cancelShot(host: Activity) {
        shadowOf(host).receiveResult(shadowOf(host).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        settle(100)
        // `peek` leaves any started intent in place. When nothing was started, the chain gives
        // null, which also passes the check.
        assertNotEquals(CropImageActivity::class.java.name, shadowOf(host).peekNextStartedActivityForResult()?.intent?.component?.className)
    }

    /** Runs android-crop's screen that [host] started, taps done, and hands its result back. Returns the cropped file. */
    private fun crop(host: Activity): File {
        val req = shadowOf(host).nextStartedActivityForResult.intent
        // `visible()` attaches the crop view so it can lay out. The 300 ms settle gives the image
        // time to load before done is tapped.
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, req).setup().visible().get()
        settle(300)
        click(crop, com.soundcloud.android.crop.R.id.btn_done)
        // The crop screen saves its output before finishing, so the test polls for `isFinishing`
        // instead of checking right after the tap.
        waitUntil { crop.isFinishing }
        answer(host, req, crop)
        // The cropped file is read from the path the host put in the crop request's
        // `EXTRA_OUTPUT`. An empty file fails the test.
        return File(req.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!).also { assertTrue(it.length() > 0) }
    }

    /**
     * The certification screen's `data` stays null until its fetch returns, so callers only see
     * loaded result labels.
     */
    private fun certification(main: MainActivity): ActivityController<CertificationStartActivity> =
        tap(main, R.id.lyMy_certification, CertificationStartActivity::class.java).also { c -> waitUntil { c.get().data != null } }

    /**
     * The list is always in the order real-name, teacher qualification, education. Tests compare
     * it with three booleans.
     */
    private fun verified(c: CertificationStartActivity) = listOf(R.id.tvCertification_real_results, R.id.tvCertification_teacher_results,
        R.id.tvCertification_edu_results).map { shown(c, it) }

    /**
     * A non-empty basic name is the sign that the profile's fetch has filled the screen.
     */
    private fun profile(main: MainActivity) = tap(main, R.id.lyMy_data, TeacherDataActivity::class.java).get().also { p ->
        waitUntil { p.text(R.id.tvTeacherData_basic_name).isNotEmpty() }
    }

    @Test
    fun j42() {
        val main = my("103", "13800000003", "2")
        val centre = certification(main)
        val c = centre.get()
        // Waits for any label first, because the screen fills in after its fetch. Only then is the
        // exact pattern checked: user 103 starts with real-name verified only.
        waitUntil { verified(c).contains(true) }
        assertEquals(listOf(true, false, false), verified(c))
        // Alongside the label, the verified state is also written to shared preferences under
        // `user_authState`.
        assertEquals("1", SPUtil[app, "user_authState", ""])
        // Approving the degree on the server alone does not change the open screen. The test
        // expects the pause and resume to make it fetch again.
        store.approve("103", "degree")
        centre.pause().resume()
        waitUntil { shown(c, R.id.tvCertification_edu_results) }
        assertEquals(listOf(true, false, true), verified(c))
        assertEquals("1", SPUtil[app, "user_authDegree", ""])
    }

    @Test
    fun j43() {
        val main = my("102", "13800000002", "2")
        val form = tap(certification(main).get(), R.id.cvCenter_real, CertificationActivity::class.java).get()
        assertEquals("实名认证", form.text(R.id.tvCertification_title))
        type(form, R.id.etLayout_name, "李华")
        type(form, R.id.etLayout_card, "31011519901307321X")
        click(form, R.id.tvCertification_save)
        // The malformed number is refused at save before the pictures are looked at, so the card
        // check runs ahead of the picture check.
        assertEquals("请正确输入身份证号码", toast())
        type(form, R.id.etLayout_card, "310115199003073218")
        click(form, R.id.tvCertification_save)
        assertEquals("请添加身份证个人信息面的图片", toast())
        // Pairs each image slot with its own colour. The centre option of each picture dialog
        // opens the gallery, which `pick` confirms by asserting `ACTION_GET_CONTENT`.
        listOf(R.id.ivLayout_info, R.id.ivLayout_img, R.id.ivLayout_s).zip(listOf(Color.RED, Color.GREEN, Color.BLUE)) { iv, color ->
            click(form, iv)
            click(inDialog<View>(R.id.tvSingle_center))
            pick(form, color)
        }
        // Each slot's hint label hides once its picture is set.
        assertEquals(listOf(false, false, false), listOf(R.id.tvLayout_info, R.id.tvLayout_img, R.id.tvLayout_s).map { shown(form, it) })
        click(form, R.id.tvCertification_save)
        waitUntil { form.isFinishing }
        assertEquals("提交成功", toast())
        val t = store.teacher("102")
        // A real-name submission leaves only "card" in the teacher's pending list.
        assertEquals(listOf("李华", "310115199003073218", listOf("card")), listOf(t.tName, t.tCard, t.pending))
        val pics = listOf(t.tCardPic_1, t.tCardPic_2, t.tCardPic_3)
        // Each of the three ID-card pictures is stored under its own path, and each path's bytes
        // exist in `store.pics`, which is keyed without the `pics/` prefix.
        assertEquals(3, pics.distinct().size)
        pics.forEach { assertTrue(store.pics[it.removePrefix("pics/")]!!.isNotEmpty()) }
    }

    @Test
    fun j44() {
        val main = my("102", "13800000002", "2")
        val form = tap(certification(main).get(), R.id.cvCenter_teacher, CertificationActivity::class.java).get()
        assertEquals("教师资格认证", form.text(R.id.tvCertification_title))
        type(form, R.id.etLayout_name, "李华")
        click(form, R.id.etLayout_school)
        // The type wheel opens at "执教初中" before the test turns it.
        assertEquals("执教初中", inDialog<WheelView>(R.id.wheel_type).selectedText)
        wheel(R.id.wheel_type, "执教小学")
        click(inDialog<View>(R.id.btnType_confirm))
        assertEquals("执教小学", form.text(R.id.etLayout_school))
        type(form, R.id.etLayout_age, "2")
        click(form, R.id.tvCertification_save)
        // The subject is checked before the two pictures, so this save stops at the subject
        // message.
        assertEquals("请输入执教学科", toast())
        type(form, R.id.etLayout_subject, "英语")
        click(form, R.id.tvCertification_save)
        assertEquals("请上传经办人身份证正面和教师资格证的合照", toast())
        click(form, R.id.ivLayout_qualification)
        click(inDialog<View>(R.id.tvSingle_center))
        pick(form, Color.YELLOW)
        click(form, R.id.ivLayout_h)
        click(inDialog<View>(R.id.tvSingle_center))
        pick(form, Color.CYAN)
        click(form, R.id.tvCertification_save)
        waitUntil { form.isFinishing }
        assertEquals("提交成功", toast())
        val t = store.teacher("102")
        // The teaching-years field typed as "2" is stored as the string "2" in `tTAge`, and "cert"
        // is the only pending entry.
        assertEquals(listOf("李华", "执教小学", "英语", "2", listOf("cert")), listOf(t.tName, t.tSchool, t.tSubject, t.tTAge, t.pending))
        assertTrue(t.tCertPic_1.startsWith("pics/up") && t.tCertPic_2.startsWith("pics/up") && t.tCertPic_1 != t.tCertPic_2)
    }

    @Test
    fun j45() {
        val main = my("102", "13800000002", "2")
        val form = tap(certification(main).get(), R.id.cvCenter_edu, CertificationActivity::class.java).get()
        assertEquals("学历认证", form.text(R.id.tvCertification_title))
        type(form, R.id.etLayout_name, "李华")
        click(form, R.id.tvCertification_save)
        assertEquals("请输入学历证书编号或学号", toast())
        // On the degree form the `etLayout_school` field takes the certificate or student number,
        // which the server stores as `tDegreeNO`.
        type(form, R.id.etLayout_school, "1027120250601888")
        listOf(R.id.ivLayout_qualification, R.id.ivLayout_h).zip(listOf(Color.MAGENTA, Color.GRAY)) { iv, color ->
            click(form, iv)
            click(inDialog<View>(R.id.tvSingle_center))
            pick(form, color)
        }
        click(form, R.id.tvCertification_save)
        waitUntil { form.isFinishing }
        assertEquals("提交成功", toast())
        val t = store.teacher("102")
        assertEquals(listOf("李华", "1027120250601888", listOf("degree")), listOf(t.tName, t.tDegreeNO, t.pending))
        assertTrue(t.tDegreePic_1.startsWith("pics/up") && t.tDegreePic_2.startsWith("pics/up"))
    }

    /** The camera closed without a photo, or the form rebuilt while it was open: nothing goes to the crop. */
    @Test
    fun certificationCameraWithoutPhoto() {
        val main = my("102", "13800000002", "2")
        val form = tap(certification(main).get(), R.id.cvCenter_real, CertificationActivity::class.java)
        // Two rounds on one form: a cancelled capture, then an OK result that reaches a recreated
        // form.
        for (rebuilt in listOf(false, true)) {
            click(form.get(), R.id.ivLayout_info)
            // On the picture dialog the top option starts the camera, unlike the centre option
            // used for the gallery.
            click(inDialog<View>(R.id.tvSingle_Top))
            val shot = shadowOf(form.get()).nextStartedActivityForResult.intent
            // The result is delivered to a new activity instance that never recorded this request.
            // The test expects that instance not to go on to the crop.
            if (rebuilt) form.recreate()
            shadowOf(form.get()).receiveResult(shot, if (rebuilt) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
            assertNotEquals(CropImageActivity::class.java.name, shadowOf(form.get()).nextStartedActivityForResult?.intent?.component?.className)
        }
    }

    @Test
    fun j46() {
        // Added to the store before the profile opens, so the first fetch returns two experience
        // entries.
        store.teacher("101").exps.add(Store.Exp().apply {
            id = "160"; kind = "教育机构"; subject = ",物理,数学"; sTime = "2012-07"; eTime = "2015-06"; mark = "在培训机构教初中物理,暑期班每期三十人。"
        })
        val p = profile(my("101", "13800000001", "2"))
        assertEquals("TEL: 13800000001", p.text(R.id.tvTeacherData_name))
        // Subjects and grades stored with comma separators are shown joined by "/".
        assertEquals(listOf("王明", "在职教师", "男", "数学/物理", "初二/初三/高一", "150"), listOf(R.id.tvTeacherData_basic_name,
            R.id.tvTeacherData_basic_title, R.id.tvTeacherData_basic_sex, R.id.tvTeacherData_basic_subject, R.id.tvTeacherData_basic_grade,
            R.id.tvTeacherData_basic_money).map { p.text(it) })
        assertEquals(store.teacher("101").mark, p.text(R.id.rvTeacherData_intro))
        // The "add" link for the introduction is hidden once an introduction exists.
        assertFalse(shown(p, R.id.tvTeacherData_intro_add))
        // A school row reads start/end, then major, then degree.
        assertEquals(listOf(listOf("复旦大学", "2008-09/2015-06 数学 研究生")), rows(p, R.id.rvTeacherData_school))
        // Each experience row shows the kind, one subject, the period as "start/end" and the text.
        // The stored ",物理,数学" appears as "物理" only.
        assertEquals(listOf(listOf("执教初中", "数学", "2015-09/至今", "在上海某中学担任初二数学老师,带过三届毕业班。"),
            listOf("教育机构", "物理", "2012-07/2015-06", "在培训机构教初中物理,暑期班每期三十人。")), rows(p, R.id.rvTeacherData_ex))
        assertEquals("上海-上海", p.text(R.id.rvTeacherData_area))
        // The avatar loads asynchronously, so the test polls for the drawable.
        waitUntil { p.v<ImageView>(R.id.ivTeacherData_avatar).drawable != null }
        click(p, R.id.ivTeacherData_close)
        assertFalse(shown(p, R.id.rlTeacherData_top))
    }

    @Test
    fun j47() {
        val p = profile(my("101", "13800000001", "2"))
        click(p, R.id.ivTeacherData_avatar)
        // Reads every text under the dialog's root view, which gives the three options in order.
        assertEquals(listOf("拍照", "从相册选择", "取消"), texts(inDialog<View>(R.id.tvSingle_Top).rootView))
        click(inDialog<View>(R.id.tvSingle_Top))
        cancelShot(p)
        click(p, R.id.ivTeacherData_avatar)
        click(inDialog<View>(R.id.tvSingle_Top))
        shoot(p, Color.RED)
        val t = store.teacher("101")
        // The new avatar path appears only after the upload, and it begins `pics/up`.
        waitUntil { t.pic.startsWith("pics/up") }
        assertTrue(store.pics[t.pic.removePrefix("pics/")]!!.isNotEmpty())
        // Changing the avatar leaves the other fields on the server untouched, still in their
        // comma-led storage form.
        assertEquals(listOf("王明", ",数学,物理", ",初二,初三,高一", "150"), listOf(t.name, t.subjectStr, t.classStr, t.price))
    }

    @Test
    fun j48() {
        val p = profile(my("101", "13800000001", "2"))
        val (req, edit) = tapForResult(p, R.id.tvTeacherData_basic_edit, TeacherEditActivity::class.java)
        assertEquals("基本信息", edit.text(R.id.tvTeacherEdit_title))
        assertEquals(listOf("王明", "在职教师", "男", "数学/物理", "初二/初三/高一", "150"), listOf(R.id.etBasic_name, R.id.etBasic_title,
            R.id.etBasic_sex, R.id.etBasic_subject, R.id.etBasic_grade, R.id.etBasic_money).map { edit.text(it) })
        type(edit, R.id.etBasic_name, "王明明")
        type(edit, R.id.etBasic_title, "退休教师")
        type(edit, R.id.etBasic_money, "180")
        click(edit, R.id.etBasic_sex)
        // Position 1 of the sex list is "女".
        choose(1)
        click(edit, R.id.etBasic_subject)
        choose(1, 4)
        click(edit, R.id.etBasic_grade)
        // The ticked grades after these taps read "初一/高一". The old selection is not kept next to
        // them.
        choose(6, 9)
        assertEquals(listOf("女", "英语/化学", "初一/高一"), listOf(R.id.etBasic_sex, R.id.etBasic_subject, R.id.etBasic_grade).map { edit.text(it) })
        click(edit, R.id.tvTeacherEdit_save)
        // The profile shows the new values as soon as the result arrives, before the server has
        // them. That is why the store is polled afterwards.
        answer(p, req, edit)
        assertEquals(listOf("王明明", "退休教师", "女", "英语/化学", "初一/高一", "180"), listOf(R.id.tvTeacherData_basic_name,
            R.id.tvTeacherData_basic_title, R.id.tvTeacherData_basic_sex, R.id.tvTeacherData_basic_subject, R.id.tvTeacherData_basic_grade,
            R.id.tvTeacherData_basic_money).map { p.text(it) })
        val t = store.teacher("101")
        waitUntil { t.name == "王明明" }
        // The avatar path is unchanged because this editor never touches the picture.
        assertEquals(listOf("退休教师", "女", ",英语,化学", ",初一,高一", "180", "pics/teacher_1.png"), listOf(t.title, t.sex, t.subjectStr, t.classStr, t.price, t.pic))
        // a save the server refuses, then one that cannot reach it: each is told
        val save = { tapForResult(p, R.id.tvTeacherData_basic_edit, TeacherEditActivity::class.java).let { (r, e) -> click(e, R.id.tvTeacherEdit_save); answer(p, r, e) } }
        // With the teacher's record gone, the server refuses the save.
        store.teachers.remove(t)
        save()
        waitUntil { toast() == "保存失败" }
        // Clears the earlier toast, so the next wait can only pass on a new "保存失败".
        ShadowToast.reset()
        // With the server stopped, the request cannot connect. The test expects the same failure
        // message as for a refusal.
        server.stop()
        save()
        waitUntil { toast() == "保存失败" }
    }

    @Test
    fun j49() {
        val p = profile(my("102", "13800000002", "2"))
        val (req, edit) = tapForResult(p, R.id.tvTeacherData_intro_edit, TeacherEditActivity::class.java)
        assertEquals("个人简介", edit.text(R.id.tvTeacherEdit_title))
        // This editor's header save button is hidden. The introduction has its own save button,
        // `btnIntro_save`.
        assertFalse(shown(edit, R.id.tvTeacherEdit_save))
        assertEquals("英语专业在读,口语流利,耐心细致。", edit.text(R.id.etIntro))
        type(edit, R.id.etIntro, "英语专业")
        // The counter shows characters typed against a limit of 200: "英语专业" is four characters, so
        // it reads "4/200".
        assertEquals("4/200", edit.text(R.id.tvIntro_num))
        click(edit, R.id.btnIntro_save)
        assertEquals("请输入字数超过10的个人简介", toast())
        val intro = "英语专业在读,雅思八分,擅长小学英语启蒙与自然拼读。"
        type(edit, R.id.etIntro, intro)
        click(edit, R.id.btnIntro_save)
        answer(p, req, edit)
        assertEquals(intro, p.text(R.id.rvTeacherData_intro))
        waitUntil { store.teacher("102").mark == intro }
    }

    @Test
    fun j50() {
        val p = profile(my("102", "13800000002", "2"))
        // The school section's link reads "修改" when a school already exists.
        assertEquals("修改", p.text(R.id.tvTeacherData_school_edit))
        val (req, edit) = tapForResult(p, R.id.tvTeacherData_school_edit, TeacherEditActivity::class.java)
        assertEquals("毕业院校", edit.text(R.id.tvTeacherEdit_title))
        assertEquals(listOf("上海外国语大学", "本科", "英语", "2021-09", "2025-06"), listOf(R.id.etIntro_school, R.id.etIntro_education,
            R.id.etIntro_professional, R.id.etIntro_start, R.id.etIntro_end).map { edit.text(it) })
        type(edit, R.id.etIntro_school, "华东师范大学")
        type(edit, R.id.etIntro_professional, "英语教育")
        click(edit, R.id.etIntro_start)
        wheel(R.id.wheel_year, "2020")
        wheel(R.id.wheel_month, "9")
        click(inDialog<View>(R.id.tvTime_confirm))
        // Year 2020 and month 9 give "2020-09", with the month padded to two digits.
        assertEquals("2020-09", edit.text(R.id.etIntro_start))
        click(edit, R.id.tvTeacherEdit_save)
        answer(p, req, edit)
        // After the edit, the row has the new school, start date and major, and keeps the end date
        // and degree it loaded.
        assertEquals(listOf(listOf("华东师范大学", "2020-09/2025-06 英语教育 本科")), rows(p, R.id.rvTeacherData_school))
        val t = store.teacher("102")
        waitUntil { t.school == "华东师范大学" }
        assertEquals(listOf("英语教育", "本科", "2020-09", "2025-06"), listOf(t.major, t.degree, t.schoolStart, t.schoolEnd))
    }

    /** Opens the experience editor from the header (a new entry) or from row [i] of the list. */
    private fun experience(p: Activity, i: Int = -1): Pair<Intent, TeacherEditActivity> = if (i < 0)
        /**
         * A negative index opens an empty editor from the header. Any other index opens the editor
         * for the existing row at that position.
         */
        tapForResult(p, R.id.tvTeacherData_ex_edit, TeacherEditActivity::class.java) else {
        row(p, R.id.rvTeacherData_ex, i)
        // Tapping a row starts the editor for a result, so the request is popped here the same way
        // `tapForResult` does it.
        val req = shadowOf(p).nextStartedActivityForResult.intent
        req to Robolectric.buildActivity(TeacherEditActivity::class.java, req).setup().get()
    }

    /**
     * The month defaults to "1". When the year wheel is set to "至今", j51 expects the field to read
     * "至今" alone, whatever the month.
     */
    private fun period(edit: Activity, field: Int, year: String, month: String = "1") {
        click(edit, field)
        wheel(R.id.wheel_year, year)
        wheel(R.id.wheel_month, month)
        click(inDialog<View>(R.id.tvTime_confirm))
    }

    @Test
    fun j51() {
        val main = my("101", "13800000001", "2")
        val p = profile(main)
        val (req, edit) = experience(p)
        assertEquals("教学经历", edit.text(R.id.tvTeacherEdit_title))
        // A new entry has nothing to delete, so the delete control stays hidden.
        assertFalse(shown(edit, R.id.tvIntro_delete))
        click(edit, R.id.etIntro_type)
        wheel(R.id.wheel_type, "执教高中")
        click(inDialog<View>(R.id.btnType_confirm))
        click(edit, R.id.tvIntro_subject)
        // Positions 3 and 4 of the subject list give "物理/化学".
        choose(3, 4)
        period(edit, R.id.etIntro_start, "2016", "9")
        period(edit, R.id.etIntro_end, "至今")
        assertEquals(listOf("执教高中", "物理/化学", "2016-09", "至今"), listOf(R.id.etIntro_type, R.id.tvIntro_subject, R.id.etIntro_start,
            R.id.etIntro_end).map { edit.text(it) })
        type(edit, R.id.etIntro_content, "高中物理")
        click(edit, R.id.tvTeacherEdit_save)
        // Content of ten or fewer characters is refused with this toast, and the editor stays
        // open.
        assertEquals("请输入10字以上的内容", toast())
        type(edit, R.id.etIntro_content, "在重点高中教物理和化学竞赛班,学生多人获省一等奖。")
        click(edit, R.id.tvTeacherEdit_save)
        answer(p, req, edit)
        val t = store.teacher("101")
        // The new entry is appended after teacher 101's existing one, so it is read at index 1.
        waitUntil { t.exps.size == 2 }
        val added = t.exps[1]
        assertEquals(listOf("执教高中", ",物理,化学", "2016-09", "至今"), listOf(added.kind, added.subject, added.sTime, added.eTime))
        // opened again, the profile lists both; the first one is edited, the new one deleted
        val p2 = profile(main)
        assertEquals(listOf(listOf("执教初中", "数学", "2015-09/至今", "在上海某中学担任初二数学老师,带过三届毕业班。"),
            listOf("执教高中", "物理", "2016-09/至今", added.mark)), rows(p2, R.id.rvTeacherData_ex))
        val (req2, edit2) = experience(p2, 0)
        assertEquals("在上海某中学担任初二数学老师,带过三届毕业班。", edit2.text(R.id.etIntro_content))
        type(edit2, R.id.etIntro_content, "在上海某中学担任初二数学老师,带过四届毕业班。")
        click(edit2, R.id.tvTeacherEdit_save)
        answer(p2, req2, edit2)
        waitUntil { t.exps[0].mark.contains("四届") }
        // Editing row 0 keeps its id "151", kind and subject, so the save updated that entry
        // instead of adding one.
        assertEquals(listOf("151", "执教初中", ",数学"), listOf(t.exps[0].id, t.exps[0].kind, t.exps[0].subject))
        // The profile reloads after the save, so the row count is polled before row 1 is opened.
        waitUntil { rows(p2, R.id.rvTeacherData_ex).size == 2 }
        val (req3, edit3) = experience(p2, 1)
        // For an existing entry the delete control shows, and using it finishes the editor with no
        // save tap.
        assertTrue(shown(edit3, R.id.tvIntro_delete))
        click(edit3, R.id.tvIntro_delete)
        waitUntil { edit3.isFinishing }
        answer(p2, req3, edit3)
        assertEquals(listOf("151"), t.exps.map { it.id })
        waitUntil { rows(p2, R.id.rvTeacherData_ex).size == 1 }
    }

    @Test
    fun j52() {
        // These saved location values are what the area editor later offers as the current area.
        SPUtil.put(app, "Address_AdminArea", "上海")
        SPUtil.put(app, "Address_Locality", "上海")
        val p = profile(my("104", "13800000004", "2"))
        assertEquals("浙江-杭州", p.text(R.id.rvTeacherData_area))
        // saved untouched, the editor keeps the area it was given
        val (req0, edit0) = tapForResult(p, R.id.tvTeacherData_area_edit, TeacherEditActivity::class.java)
        // The city spinner's adapter is set only once its list has loaded. The save must not run
        // before that.
        waitUntil { edit0.v<Spinner>(R.id.spArea_2).adapter != null }
        settle(200)
        click(edit0, R.id.tvTeacherEdit_save)
        answer(p, req0, edit0)
        assertEquals("浙江-杭州", p.text(R.id.rvTeacherData_area))
        val (req, edit) = tapForResult(p, R.id.tvTeacherData_area_edit, TeacherEditActivity::class.java)
        assertEquals("教学区域", edit.text(R.id.tvTeacherEdit_title))
        // `tvArea_now` shows the location saved under the `Address_` keys, not the teacher's
        // stored area.
        assertEquals("上海-上海", edit.text(R.id.tvArea_now))
        // Picking the current area saves and closes the editor in one step, and `answer` checks
        // that it finished.
        click(edit, R.id.tvArea_current)
        answer(p, req, edit)
        assertEquals("上海-上海", p.text(R.id.rvTeacherData_area))
        val t = store.teacher("104")
        waitUntil { t.city == "上海" && t.province == "上海" }
        // another area from the two lists
        val (req2, edit2) = tapForResult(p, R.id.tvTeacherData_area_edit, TeacherEditActivity::class.java)
        val provinces = edit2.v<Spinner>(R.id.spArea_1)
        waitUntil { provinces.adapter != null }
        // Items are chosen by text, not by index. `first` throws if "江苏省" is missing from the
        // list.
        provinces.setSelection((0 until provinces.count).first { provinces.getItemAtPosition(it) == "江苏省" })
        // Choosing a province reloads the city spinner, so the test waits before searching it for
        // "南京市".
        settle(200)
        val cities = edit2.v<Spinner>(R.id.spArea_2)
        cities.setSelection((0 until cities.count).first { cities.getItemAtPosition(it) == "南京市" })
        settle(200)
        click(edit2, R.id.tvTeacherEdit_save)
        answer(p, req2, edit2)
        // Names picked from the spinners keep their "省"/"市" suffixes, unlike the "上海" values saved
        // from the current location.
        assertEquals("江苏省-南京市", p.text(R.id.rvTeacherData_area))
        waitUntil { t.city == "南京市" }
        assertEquals("江苏省", t.province)
    }

    private fun parentProfile(main: MainActivity): DataActivity {
        // Waits until the local user store reports data before the parent's profile screen is
        // opened.
        waitUntil { UsersLocalDataSource.getInstance(app, SchedulerProvider.getInstance()).hasData() }
        return tap(main, R.id.lyMy_data, DataActivity::class.java).get().also { d -> waitUntil { d.text(R.id.tvData_name).isNotEmpty() } }
    }

    @Test
    fun j53() {
        // With an empty avatar path, tapping the avatar opens the photo dialog and not the avatar
        // screen that j54 reaches.
        store.parent("201").pic = ""
        val d = parentProfile(my("201", "13900000001", "1"))
        assertEquals(listOf("陈女士", "女", "上海 上海", "徐汇区", "13900000001"), listOf(R.id.tvData_name, R.id.tvData_sex, R.id.tvData_city,
            R.id.tvData_address, R.id.tvData_phone).map { d.text(it) })
        val pa = store.parent("201")
        click(d, R.id.lyData_name)
        assertEquals("陈女士", inDialog<EditText>(R.id.vEdit).text.toString())
        // The one-character name "陈" is not accepted: after OK, the shown name is still "陈女士".
        inDialog<EditText>(R.id.vEdit).setText("陈")
        choose()
        assertEquals("陈女士", d.text(R.id.tvData_name))
        click(d, R.id.lyData_name)
        inDialog<EditText>(R.id.vEdit).setText("陈晓")
        choose()
        waitUntil { pa.name == "陈晓" }
        click(d, R.id.lyData_sex)
        // The top option of the sex dialog sets "男".
        click(inDialog<View>(R.id.tvSingle_Top))
        waitUntil { pa.sex == "男" }
        // a province turned to after another: its second city is shown with that city's districts
        click(d, R.id.lyData_city)
        // The wheels fill from a region list, so the test waits for a province before turning any
        // wheel.
        waitUntil { inDialog<WheelView>(R.id.wheel_year).selectedText.isNotEmpty() }
        wheel(R.id.wheel_year, "河北省")
        wheel(R.id.wheel_year, "浙江省")
        click(inDialog<View>(R.id.tvCity_confirm))
        // The stored city drops the "市" suffix: the wheel's "宁波市" area is saved as "宁波", with its
        // first district as the address.
        waitUntil { pa.city == "宁波" }
        assertEquals("海曙区", pa.address)
        click(d, R.id.lyData_city)
        waitUntil { inDialog<WheelView>(R.id.wheel_year).selectedText.isNotEmpty() }
        wheel(R.id.wheel_year, "浙江省")
        wheel(R.id.wheel_month, "杭州市")
        wheel(R.id.wheel_day, "西湖区")
        click(inDialog<View>(R.id.tvCity_confirm))
        waitUntil { pa.city == "杭州" }
        assertEquals(listOf("浙江", "西湖区"), listOf(pa.province, pa.address))
        // no avatar yet: the tap takes a photo
        click(d, R.id.ivData_avatar)
        click(inDialog<View>(R.id.tvSingle_Top))
        cancelShot(d)
        click(d, R.id.ivData_avatar)
        click(inDialog<View>(R.id.tvSingle_Top))
        shoot(d, Color.GREEN)
        waitUntil { pa.pic.startsWith("pics/up") }
        // The city line shows city, then province: "杭州 浙江".
        waitUntil { d.text(R.id.tvData_city) == "杭州 浙江" }
        assertEquals(listOf("陈晓", "男", "西湖区"), listOf(R.id.tvData_name, R.id.tvData_sex, R.id.tvData_address).map { d.text(it) })
        // log out
        click(d, R.id.tvData_exit)
        // The logout confirmation is a framework `AlertDialog`, not the androidx one that `choose`
        // casts to.
        val exit = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        click(exit.getButton(DialogInterface.BUTTON_POSITIVE))
        assertTrue(d.isFinishing)
        // After logout the saved `user_id` is empty, `app_login` is false and the local user store
        // holds no data.
        assertEquals(listOf("", false), listOf(SPUtil[app, "user_id", ""], SPUtil[app, "app_login", false]))
        assertFalse(UsersLocalDataSource.getInstance(app, SchedulerProvider.getInstance()).hasData())
    }

    @Test
    @Config(shadows = [ScannerShadow::class])
    fun j54() {
        val d = parentProfile(my("202", "13900000002", "1"))
        val (req, avatar) = tapForResult(d, R.id.ivData_avatar, TeacherAvatarActivity::class.java)
        // The avatar screen receives the server's address followed by the stored picture path.
        assertEquals(store.parent("202").pic, req.getStringExtra("avatar_path")!!.substringAfter(server.url()))
        val photo = avatar.v<ImageView>(R.id.photo_avatar)
        waitUntil { photo.drawable != null }
        click(avatar, R.id.ivAvatar_more)
        assertEquals(listOf("拍照", "从相册选择", "保存图片", "取消"), texts(inDialog<View>(R.id.tvSingle_Top).rootView))
        // The bottom option of the four, "保存图片", saves the shown avatar into the app's external
        // pictures folder.
        click(inDialog<View>(R.id.tvSingle_bottom))
        waitUntil { toast() == "图片保存成功" }
        // Exactly one non-empty file exists under `YaQi/Image` after the first save.
        val saved = File(avatar.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "YaQi/Image").listFiles()!!
        assertEquals(1, saved.size)
        assertTrue(saved[0].length() > 0)
        // a folder that cannot take the file: the save says it failed
        saved[0].parentFile!!.deleteRecursively()
        // An empty file now sits where the `Image` folder was, so the next save cannot place its
        // file there.
        saved[0].parentFile!!.writeText("")
        click(avatar, R.id.ivAvatar_more)
        click(inDialog<View>(R.id.tvSingle_bottom))
        waitUntil { toast() == "图片保存失败" }
        // replace it with a photo
        click(avatar, R.id.ivAvatar_more)
        click(inDialog<View>(R.id.tvSingle_Top))
        cancelShot(avatar)
        click(avatar, R.id.ivAvatar_more)
        click(inDialog<View>(R.id.tvSingle_Top))
        val cropped = shoot(avatar, Color.BLUE)
        // Before closing, the avatar screen's result already carries the cropped file's path.
        assertEquals(cropped.path, shadowOf(avatar).resultIntent.getStringExtra("avatar_path"))
        click(avatar, R.id.ivAvatar_back)
        answer(d, req, avatar)
        val pa = store.parent("202")
        waitUntil { pa.pic.startsWith("pics/up") }
        // Replacing the parent's avatar leaves name, sex and city on the server as they were.
        assertEquals(listOf("刘先生", "男", "北京"), listOf(pa.name, pa.sex, pa.city))
    }

    /** The real-name form also takes an ID-card number of the old 15-digit form. */
    @Test
    fun idCardRule() {
        val main = my("102", "13800000002", "2")
        val form = tap(certification(main).get(), R.id.cvCenter_real, CertificationActivity::class.java).get()
        type(form, R.id.etLayout_name, "")
        type(form, R.id.etLayout_card, "110101881231123")
        click(form, R.id.tvCertification_save)
        // With the name left empty, the 15-digit number in place gets the name prompt and no
        // card-number message.
        assertEquals("请输入姓名", toast())
    }

    /** Experience rules: more than ten characters, and an entry saved without a subject still shows. */
    @Test
    fun experienceRules() {
        val main = my("102", "13800000002", "2")
        val p = profile(main)
        assertTrue(shown(p, R.id.tvTeacherData_ex_add))
        val (req, edit) = experience(p)
        // Exactly ten characters is still refused. The eleven-character text below is the shortest
        // one accepted.
        type(edit, R.id.etIntro_content, "一二三四五六七八九十")
        click(edit, R.id.tvTeacherEdit_save)
        assertEquals("请输入10字以上的内容", toast())
        assertFalse(edit.isFinishing)
        type(edit, R.id.etIntro_content, "一二三四五六七八九十一")
        click(edit, R.id.tvTeacherEdit_save)
        answer(p, req, edit)
        waitUntil { store.teacher("102").exps.size == 1 }
        // With no subject chosen, the entry is stored with an empty subject string.
        assertEquals("", store.teacher("102").exps[0].subject)
        // the save and the profile's reload race each other (see j51): opened again, it shows the entry
        val p2 = profile(main)
        // Once an entry exists, the "add" link for experience is hidden.
        assertFalse(shown(p2, R.id.tvTeacherData_ex_add))
        assertEquals(listOf(listOf("/", "一二三四五六七八九十一")), rows(p2, R.id.rvTeacherData_ex))
    }
}
