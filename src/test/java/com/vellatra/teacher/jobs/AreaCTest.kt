/*
 * Drives the app's screens under Robolectric against a stub server whose records live in `store`,
 * covering the demand wizard, published demands, orders and payment, student demands, search and
 * teacher profiles. Small helpers lay out RecyclerViews so their rows exist, wait for an adapter
 * to reach an exact row count, find rows by text, fire a swipe refresh through its private
 * listener and reach screens from the main tab bar. Each test logs in with a user id, phone and
 * role string, moves through screens by clicks, then asserts both on the shown text and on the
 * records left in the store. Several tests stop the server to reach failure paths, and one
 * restarts it.
 */
package com.vellatra.teacher.jobs

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.vellatra.teacher.AppTest
import com.vellatra.teacher.R
import com.vellatra.teacher.ui.ApplySuccessActivity
import com.vellatra.teacher.ui.MainActivity
import com.vellatra.teacher.ui.demand.DemandActivity
import com.vellatra.teacher.ui.demand.DemandDetailActivity
import com.vellatra.teacher.ui.login.SelectLoginActivity
import com.vellatra.teacher.ui.my.CollectActivity
import com.vellatra.teacher.ui.my.certification.CertificationStartActivity
import com.vellatra.teacher.ui.order.OrderActivity
import com.vellatra.teacher.ui.order.OrderDetailActivity
import com.vellatra.teacher.ui.order.OrderInfoActivity
import com.vellatra.teacher.ui.search.SearchActivity
import com.vellatra.teacher.ui.student.StudentActivity
import com.vellatra.teacher.ui.teacher.TeacherActivity
import com.vellatra.teacher.utils.SPUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.Store

/**
 * The tests rely on the store's starting data for each test: five demands, as j29 counts 4 after a
 * delete and wizardChecks counts 5 before a submit and 6 after it. Role "1" is used for parents
 * and "2" for teachers, as the test comments say.
 */
class AreaCTest : AppTest() {

    // ---- helpers ----
    private fun <V : View> View.v(id: Int): V = findViewById(id)

    /**
     * A RecyclerView binds no view holders until it is measured and laid out, so this runs a pass
     * at 1080 px wide and at most 1920 px tall before the lookup. The `!!` throws if position i
     * was not laid out, for example a row below what fits in 1920 px. The pass runs on every call,
     * so rows are rebound after an adapter change.
     */
    private fun row(rv: RecyclerView, i: Int): View {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1080, 1920)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Waits for exactly n items, not at least n; a missing adapter counts as 0, so callers must
     * pass the full expected row count.
     */
    private fun rows(a: Activity, id: Int, n: Int): RecyclerView {
        val rv = a.v<RecyclerView>(id)
        waitUntil { (rv.adapter?.itemCount ?: 0) == n }
        return rv
    }

    /**
     * Lays out every position and returns the first row with any text containing s as a substring;
     * `first` throws if no row matches, and every row must fit in the layout height that row()
     * uses.
     */
    private fun rowWith(rv: RecyclerView, s: String): View =
        (0 until rv.adapter!!.itemCount).map { row(rv, it) }.first { t -> texts(t).any { it.contains(s) } }

    /**
     * Takes the most recent AlertDialog that Robolectric recorded; the cast throws if no alert has
     * been shown yet.
     */
    private fun alert(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    private fun title(d: AlertDialog) = shadowOf(d).title.toString()

    /**
     * SwipeRefreshLayout offers no public call to fire its listener, so the private `mListener`
     * field is read by reflection and onRefresh() is invoked directly, skipping the gesture and
     * the spinner animation.
     */
    private fun pull(sw: SwipeRefreshLayout) {
        val f = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        f.isAccessible = true
        (f.get(sw) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** The main screen on [tab], after a tap on [entry] there. */
    private fun main(tab: Int, entry: Int? = null): MainActivity {
        // Steps are settled in order: the entry id is looked up only after the tab tap has
        // settled, so it may be a view that the tab shows only then.
        val m = launch(MainActivity::class.java)
        settle()
        m.v<View>(tab).performClick()
        settle()
        entry?.let { m.v<View>(it).performClick() }
        return m
    }

    /** My published demands (My tab), then the row that shows [s]. */
    private fun myDemand(s: String): DemandDetailActivity {
        // Parent 201 owns exactly two demands, which is why the list below must reach two rows.
        loggedIn("201", "13900000001", "1")
        // Published demands are reached through the My tab's `lyMy_certification` entry, which
        // opens CollectActivity.
        val list = follow(main(R.id.lyMain_my, R.id.lyMy_certification), CollectActivity::class.java)
        rowWith(rows(list, R.id.rvCollect, 2), s).performClick()
        return follow(list, DemandDetailActivity::class.java)
    }

    /** The orders screen, from the My tab. */
    private fun orders(n: Int): OrderActivity {
        val o = follow(main(R.id.lyMain_my, R.id.lyMy_order), OrderActivity::class.java)
        rows(o, R.id.rvOrder, n)
        return o
    }

    /** A demand of the Students tab, with the certification flags stored by a visit to the My tab first. */
    private fun student(s: String): StudentActivity {
        // The My tab is visited first so that `user_authState` gets stored; the wait ends once the
        // stored value differs from the default.
        val m = main(R.id.lyMain_my)
        waitUntil { SPUtil.get(app, "user_authState", "") != "" }
        // The `lyMain_studio` tab lists exactly three student demands, and the row holding s is
        // opened.
        m.v<View>(R.id.lyMain_studio).performClick()
        settle()
        rowWith(rows(m, R.id.rvStudent, 3), s).performClick()
        val a = follow(m, StudentActivity::class.java)
        // The detail has loaded once the applicant-count line starts with its fixed prefix; it is
        // empty before that.
        waitUntil { a.text(R.id.tvStudent_cancel).startsWith("已有") }
        return a
    }

    /**
     * Sets the query and fires the IME search action, just as the keyboard's search key would.
     */
    private fun search(a: SearchActivity, s: String) {
        a.v<EditText>(R.id.etSearch).setText(s)
        a.v<EditText>(R.id.etSearch).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    /** A teacher's profile, reached by a keyword search. */
    private fun profile(name: String): TeacherActivity {
        // The city is stored before SearchActivity launches so the search runs in that city;
        // exactly one result row is expected.
        SPUtil.put(app, "app_select_city", "上海")
        val s = launch(SearchActivity::class.java)
        search(s, name)
        rowWith(rows(s, R.id.rvSearch, 1), name).performClick()
        val t = follow(s, TeacherActivity::class.java)
        waitUntil { t.text(R.id.tvTeacher_name) == name }
        return t
    }

    /**
     * Adds an order straight to the store, bypassing the app. The id is "4" plus the teacher id,
     * so teacher "102" gives "4102", which j30 then looks up; the price is copied from the
     * teacher's price and the demand is taken from the store by qId.
     */
    private fun booking(tId: String, pId: String, qId: String) = Store.Order().apply {
        id = "4" + tId; kind = "1"; this.tId = tId; this.pId = pId; this.qId = qId; price = store.teacher(tId).price
        stamp = "2024-06-06 09:00"; demand = store.demand(qId)
        store.orders.add(this)
    }

    // ---- jobs ----

    @Test
    fun j26() {
        // Walks all eight wizard steps as parent 201, starting from the active entry on the main
        // tab.
        loggedIn("201", "13900000001", "1")
        val w = follow(main(R.id.lyMain_main, R.id.ivMain_active), DemandActivity::class.java)
        val next = w.v<Button>(R.id.btnDemand_next)
        assertEquals("共8题当前1题", w.text(R.id.tvDemand_num))
        // Step 1 with no subject checked stays on step 1 and shows the prompt toast.
        next.performClick()
        assertEquals("请选择需要提高的科目", toast())
        row(w.v(R.id.rvDemand_1), 1).performClick()
        next.performClick()
        assertEquals("共8题当前2题", w.text(R.id.tvDemand_num))
        // `rvDemand_2` is a Spinner despite its prefix; settle(100) lets each selection listener
        // run before the next change.
        w.v<Spinner>(R.id.rvDemand_2).setSelection(1); settle(100)
        w.v<Spinner>(R.id.spDemand_2).setSelection(1); settle(100)
        next.performClick()
        assertEquals("英语", w.text(R.id.tvDemand_3_title))
        // The third purpose click is refused with a toast, and the stored purpose keeps only the
        // first two.
        for (id in listOf(R.id.rbDemand_3_5, R.id.rbDemand_3_6, R.id.rbDemand_3_1)) w.v<CompoundButton>(id).performClick()
        assertEquals("最多只能添加两个", toast())
        next.performClick()
        val days = w.v<RecyclerView>(R.id.rvDemand_4)
        // Day rows 0 and 2 get one slot each and row 1 gets none, which yields day1 ",上午", day2 ""
        // and day3 ",晚上" below.
        row(days, 0).v<View>(R.id.rbLayout_before).performClick()
        row(days, 2).v<View>(R.id.rbLayout_night).performClick()
        next.performClick()
        w.v<View>(R.id.lyDemand_5_3).performClick()
        next.performClick()
        for (id in listOf(R.id.rbDemand_female, R.id.rbDemand_y, R.id.rbDemand_mx)) w.v<View>(id).performClick()
        next.performClick()
        w.v<EditText>(R.id.etDemand_7).setText("耐心")
        next.performClick()
        assertEquals("提交", next.text.toString())
        w.v<View>(R.id.rbDemand_8_2).performClick()
        w.v<View>(R.id.rbDemand_y_2).performClick()
        w.v<EditText>(R.id.etDemand_money).setText("180")
        next.performClick()
        // The confirm dialog's submit sends the demand, and the activity finishes once the server
        // accepts it.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnDialog_submit).performClick()
        waitUntil { w.isFinishing }
        assertEquals("提交成功", toast())
        val d = store.demands.last()
        // Each multi-choice value is stored with a leading comma, as in ",拔高,陪读"; pubState is "0"
        // for a new demand.
        assertEquals(listOf("201", "英语", "初中", "初二", ",拔高,陪读", ",上午", "", ",晚上", "都可以", "女", "严格", "名校毕业", "耐心", "2次", "2次", "180", "0"),
            listOf(d.uid, d.subject, d.grade, d.cla, d.purpose, d.day1, d.day2, d.day3, d.area, d.sex, d.special, d.extra, d.mark, d.week, d.month, d.money, d.pubState))
    }

    @Test
    fun j27() {
        // Editing demand 302 reopens the wizard with its earlier answers filled in: subject row 1
        // is checked and both spinners are preset.
        val detail = myDemand("英语")
        detail.v<View>(R.id.btnDemandDetail_pay).performClick()
        val w = follow(detail, DemandActivity::class.java)
        settle(200)
        val subjects = w.v<RecyclerView>(R.id.rvDemand_1)
        assertTrue(row(subjects, 1).v<CompoundButton>(R.id.cbLayout).isChecked)
        val next = w.v<Button>(R.id.btnDemand_next)
        next.performClick()
        assertEquals("小学", w.v<Spinner>(R.id.rvDemand_2).selectedItem)
        assertEquals("三年级", w.v<Spinner>(R.id.spDemand_2).selectedItem)
        // Position 3 of the class spinner gives "四年级", which is then asserted on the saved record.
        w.v<Spinner>(R.id.spDemand_2).setSelection(3); settle(100)
        // Five taps move from step 2 to step 7 without any edits, showing that the prefilled
        // answers pass every step's check.
        repeat(5) { next.performClick() }
        assertEquals("共8题当前7题", w.text(R.id.tvDemand_num))
        next.performClick()
        assertEquals("80", w.text(R.id.etDemand_money))
        w.v<EditText>(R.id.etDemand_money).setText("100")
        next.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnDialog_submit).performClick()
        waitUntil { w.isFinishing }
        assertEquals("提交成功", toast())
        // The edit updates demand 302 in place, so the count stays at 5 rather than growing to 6.
        val d = store.demand("302")
        assertEquals(5, store.demands.size)
        assertEquals(listOf("英语", "四年级", "100", ",下午", ",上午", "都可以", "女", ",提兴趣", "教学经验丰富", "3次"),
            listOf(d.subject, d.cla, d.money, d.day2, d.day7, d.area, d.sex, d.purpose, d.extra, d.month))
    }

    @Test
    fun j28() {
        // A published demand shows its state on the type button and hides the pay button.
        val a = myDemand("数学")
        assertEquals("已发布", a.text(R.id.btnDemandDetail_type))
        assertEquals(View.GONE, a.v<View>(R.id.btnDemandDetail_pay).visibility)
        assertEquals(listOf("数学教学-初二", "在自己家", "男老师,有针对性,名校毕业", "辅导时间: 周一、周三、周六", "￥150/课时", "一周2次", "打基础", "拔高"),
            listOf(R.id.tvDemandDetail_title, R.id.tvDemandDetail_1_t, R.id.tvDemandDetail_2_t, R.id.tvDemandDetail_date, R.id.tvDemandDetail_money,
                R.id.tvDemandDetail_3_t, R.id.tvDemandDetail_type1, R.id.tvDemandDetail_type2).map { a.text(it) })
    }

    @Test
    fun j29() {
        // A demand still under review can be deleted; the positive button of the confirm alert
        // sends the delete.
        val a = myDemand("英语")
        assertEquals("待审核", a.text(R.id.btnDemandDetail_type))
        a.v<View>(R.id.btnDemandDetail_cancel).performClick()
        val d = alert()
        assertEquals("确认删除此发布?", title(d))
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { toast() == "删除成功" }
        assertNull(store.demand("302"))
        // Five starting demands minus the deleted one leaves 4.
        assertEquals(4, store.demands.size)
    }

    @Test
    fun j30() {
        // Booking 4102 is added before the orders load, so the list shows two rows with the
        // booking first.
        booking("102", "201", "302")
        loggedIn("201", "13900000001", "1")
        val o = orders(2)
        val rv = o.v<RecyclerView>(R.id.rvOrder)
        assertTrue(texts(row(rv, 0)).containsAll(listOf("李华", "￥80起", "需求已提交,请耐心等等客服联系")))
        assertTrue(texts(row(rv, 1)).containsAll(listOf("数学打基础、拔高", "男老师、有针对性、名校毕业", "订单已确认,请耐心等待老师授课")))
        // The empty view stays hidden while there are rows.
        assertEquals(View.GONE, o.v<View>(R.id.flOrder_error).visibility)
        // Flipping the confirmed flag and refreshing must change row 0's status line, which proves
        // the rows are rebuilt from the server on pull.
        store.order("4102").confirmed = true
        pull(o.v(R.id.swOrder))
        waitUntil { texts(row(rv, 0)).contains("订单已确认,请耐心等待老师授课") }
        // its detail says the same; once the orders are gone, a refresh shows the empty view alone
        row(rv, 0).performClick()
        val detail = follow(o, OrderDetailActivity::class.java)
        waitUntil { detail.text(R.id.tvOrderDetail_order) == "订单已确认,请耐心等待老师授课" }
        // the rows trade places, and so the booking takes the other order's row view
        store.orders.reverse()
        pull(o.v(R.id.swOrder))
        waitUntil { texts(row(rv, 1)).contains("李华") }
        assertTrue(texts(row(rv, 1)).contains("￥80起"))
        // An empty order list on refresh shows the empty view and leaves the adapter with no
        // items.
        store.orders.clear()
        pull(o.v(R.id.swOrder))
        waitUntil { o.v<View>(R.id.flOrder_error).visibility == View.VISIBLE }
        assertEquals(0, rv.adapter!!.itemCount)
    }

    @Test
    fun j31() {
        // Teacher 101 has exactly one order, 401, which is unpaid, so the detail keeps its pay
        // button visible.
        loggedIn("101", "13800000001", "2")
        val o = orders(1)
        row(o.v(R.id.rvOrder), 0).performClick()
        val a = follow(o, OrderDetailActivity::class.java)
        waitUntil { a.text(R.id.tvOrderDetail_name).isNotEmpty() }
        assertEquals(listOf("数学老师", "初二", "150元/小时", "周一、周三、周六", "一周2次", "在自己家", "上海徐汇区", "地铁1号线徐家汇站", "有针对性、 名校毕业", "需求已提交,请耐心等等客服联系", "￥150"),
            listOf(R.id.tvOrderDetail_name, R.id.tvOrderDetail_grade, R.id.tvOrderDetail_money, R.id.tvOrderDetail_date, R.id.tvOrderDetail_p, R.id.tvOrderDetail_f,
                R.id.tvOrderDetail_address, R.id.tvOrderDetail_l, R.id.tvOrderDetail_j, R.id.tvOrderDetail_order, R.id.tvOrderDetail_pay).map { a.text(it) })
        assertEquals(View.VISIBLE, a.v<View>(R.id.btnOrderDetail_pay).visibility)
    }

    @Test
    fun j32() {
        loggedIn("101", "13800000001", "2")
        val o = orders(1)
        val rv = o.v<RecyclerView>(R.id.rvOrder)
        // An unpaid row's action button reads "立即支付".
        val pay = row(rv, 0).v<TextView>(R.id.btnLayout_pay)
        assertEquals("立即支付", pay.text.toString())
        assertTrue(texts(row(rv, 0)).containsAll(listOf("数学教学-初二", "订单已确认,等待支付", "￥150")))
        pay.performClick()
        // Payment is given up to 30000 ms to report that the order is still unpaid.
        waitUntil(30000) { toast() == "订单未支付" }
        val order = store.order("401")
        assertFalse(order.paid)
        // The pay attempt leaves an order number starting with "NO401-" on the order, but it stays
        // unpaid and the row label is unchanged.
        assertTrue(order.orderNO.startsWith("NO401-"))
        assertEquals("立即支付", row(rv, 0).v<TextView>(R.id.btnLayout_pay).text.toString())
    }

    @Test
    fun j33() {
        // A paid order's row turns its action button into the class-information entry.
        store.order("401").paid = true
        loggedIn("101", "13800000001", "2")
        val o = orders(1)
        val info = row(o.v(R.id.rvOrder), 0).v<TextView>(R.id.btnLayout_pay)
        assertEquals("上课信息", info.text.toString())
        info.performClick()
        val a = follow(o, OrderInfoActivity::class.java)
        waitUntil { a.text(R.id.tvOrderInfo_name).isNotEmpty() }
        assertEquals(listOf("数学 打基础,拔高", "陈女士", "13900000001", "上海徐汇区"),
            listOf(R.id.tvOrderInfo_title, R.id.tvOrderInfo_name, R.id.tvOrderInfo_mobile, R.id.tvOrderInfo_address).map { a.text(it) })
        // a single purpose, without a comma
        store.order("401").demand.purpose = "打基础"
        // OrderInfoActivity is launched directly with the order id; a purpose without a comma is
        // shown unchanged after the subject.
        val one = launch(OrderInfoActivity::class.java, android.content.Intent(app, OrderInfoActivity::class.java).putExtra("id", "401"))
        waitUntil { one.text(R.id.tvOrderInfo_title) == "数学 打基础" }
        // unpaid again: the refreshed row has its pay button back under the status line
        store.order("401").paid = false
        pull(o.v(R.id.swOrder))
        waitUntil { texts(row(o.v(R.id.rvOrder), 0)).contains("立即支付") }
        val r = row(o.v(R.id.rvOrder), 0)
        // Once unpaid again, the refreshed row's pay button must start exactly at the bottom edge
        // of `ivLayout_order`.
        assertEquals(r.v<View>(R.id.ivLayout_order).bottom, r.v<View>(R.id.btnLayout_pay).top)
    }

    @Test
    fun j34() {
        loggedIn("101", "13800000001", "2")
        // The date line keeps a trailing space after each day, as in "周六 周日 ".
        val a = student("语文")
        assertEquals(listOf("语文找技巧", "高一", "200元/小时", "周六 周日 ", "一周2次", "在老师家", "北京海淀区", "严格、 名校毕业", "已有0人申请", "立即预约"),
            listOf(R.id.tvStudent_name, R.id.tvStudent_grade, R.id.tvStudent_money, R.id.tvStudent_date, R.id.tvStudent_p, R.id.tvStudent_f,
                R.id.tvStudent_address, R.id.tvStudent_j, R.id.tvStudent_cancel, R.id.tvStudent_apply).map { a.text(it) })
    }

    @Test
    fun j35() {
        loggedIn("101", "13800000001", "2")
        // Teacher 101 is certified, so confirming the sheet books demand 303 and creates exactly
        // one order of kind "2".
        var a = student("语文")
        a.v<View>(R.id.tvStudent_apply).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals("语文找技巧", sheet.findViewById<TextView>(R.id.tvDialog_name).text.toString())
        sheet.findViewById<View>(R.id.btnDialog_confirm).performClick()
        waitUntil { a.isFinishing }
        assertEquals("预约成功", follow(a, ApplySuccessActivity::class.java).text(R.id.tvApply_successful))
        assertEquals(1, store.orders.count { it.kind == "2" && it.tId == "101" && it.qId == "303" })
        // an uncertified teacher is sent to certification
        loggedIn("102", "13800000002", "2")
        a = student("物理")
        a.v<View>(R.id.tvStudent_apply).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnDialog_confirm).performClick()
        val d = alert()
        assertEquals("抱歉,您还未认证个人信息", title(d))
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle(100)
        follow(a, CertificationStartActivity::class.java)
        assertEquals(0, store.orders.count { it.tId == "102" })
        // the demand's detail out of reach: apply still opens the sheet
        server.stop()
        a = launch(StudentActivity::class.java, android.content.Intent(app, StudentActivity::class.java).putExtra("qId", "304"))
        settle()
        a.v<View>(R.id.tvStudent_apply).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun j36() {
        loggedIn("101", "13800000001", "2")
        // Teacher 101 already holds order 401 on this demand, so the button shows it as booked,
        // and a tap cancels it at once without an alert.
        val a = student("数学")
        assertEquals("已预约", a.text(R.id.tvStudent_apply))
        a.v<View>(R.id.tvStudent_apply).performClick()
        waitUntil { toast() == "取消预约成功" }
        assertEquals("立即预约", a.text(R.id.tvStudent_apply))
        assertNull(store.order("401"))
    }

    @Test
    fun j37() {
        SPUtil.put(app, "app_select_city", "上海")
        // A query with no match shows the empty view; the next query returns two teachers in the
        // server's order.
        val s = follow(main(R.id.lyMain_main, R.id.lyMain_search), SearchActivity::class.java)
        search(s, "无此老师")
        waitUntil { s.v<View>(R.id.flSearch_error).visibility == View.VISIBLE }
        search(s, "大学")
        val rv = rows(s, R.id.rvSearch, 2)
        assertEquals(View.GONE, s.v<View>(R.id.flSearch_error).visibility)
        assertEquals(listOf("王明", "李华"), (0..1).map { row(rv, it).v<TextView>(R.id.tvLayout_name).text.toString() })
        row(rv, 1).performClick()
        follow(s, TeacherActivity::class.java)
        // the server out of reach: the next search empties the list
        server.stop()
        search(s, "大学")
        waitUntil { s.v<View>(R.id.flSearch_error).visibility == View.VISIBLE }
        settle(200)
        assertEquals(0, rv.childCount)
    }

    @Test
    fun j38() {
        // Checks every profile field, the three certification icons and the school list, with one
        // experience and one recommendation.
        val t = profile("王明")
        assertEquals(listOf("教龄8年 执教初中 已授120课", "￥150起", "数学,物理", "初二,初三,高一", "收藏"),
            listOf(R.id.tvTeacher_text, R.id.tvTeacher_money, R.id.tvTeacher_subject, R.id.tvTeacher_cla, R.id.tvTeacher_collection).map { t.text(it) })
        assertTrue(t.text(R.id.tvTeacher_introduction).startsWith("八年初中数学"))
        for (id in listOf(R.id.ivTeacher_smrz, R.id.ivTeacher_zgrz, R.id.ivTeacher_xlrz, R.id.rvTeacher_school)) assertEquals(View.VISIBLE, t.v<View>(id).visibility)
        assertEquals(1, t.v<RecyclerView>(R.id.rvTeacher_experience).adapter!!.itemCount)
        assertEquals(1, t.v<RecyclerView>(R.id.rvTeacher_recommend).adapter!!.itemCount)
        assertTrue(texts(row(t.v(R.id.rvTeacher_school), 0)).contains("复旦大学"))
    }

    @Test
    fun j39() {
        // Parent 201 starts with teacher 101 as a favourite.
        loggedIn("201", "13900000001", "1")
        val t = profile("王明")
        assertEquals("已收藏", t.text(R.id.tvTeacher_collection))
        t.v<View>(R.id.lyTeacher_collection).performClick()
        assertEquals("取消收藏成功", title(alert()))
        // The label flips as soon as the alert shows, while the store change only lands later,
        // hence the wait.
        assertEquals("收藏", t.text(R.id.tvTeacher_collection))
        waitUntil { store.parent("201").favs.isEmpty() }
        t.v<View>(R.id.lyTeacher_collection).performClick()
        assertEquals("收藏成功", title(alert()))
        assertEquals("已收藏", t.text(R.id.tvTeacher_collection))
        waitUntil { store.parent("201").favs == listOf("101") }
    }

    @Test
    fun j40() {
        // Parent 202 has no order with teacher 101, so applying succeeds and the cancel button
        // appears in place of apply.
        loggedIn("202", "13900000002", "1")
        val t = profile("王明")
        t.v<View>(R.id.tvTeacher_apply).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals("王明", sheet.findViewById<TextView>(R.id.tvDialog_name).text.toString())
        sheet.findViewById<View>(R.id.btnDialog_confirm).performClick()
        waitUntil { t.v<View>(R.id.btnTeacher_cancel).visibility == View.VISIBLE }
        assertEquals("申请成功", follow(t, ApplySuccessActivity::class.java).text(R.id.tvApply_successful))
        assertEquals(View.INVISIBLE, t.v<View>(R.id.tvTeacher_apply).visibility)
        val o = store.orders.single { it.pId == "202" }
        // The new order has kind "1", teacher "101" and a demand whose subject is "语文".
        assertEquals(listOf("1", "101", "语文"), listOf(o.kind, o.tId, o.demand.subject))
    }

    @Test
    fun j41() {
        // Booking 4101 links parent 202 to teacher 101, so the profile opens with its cancel
        // button showing.
        booking("101", "202", "303")
        loggedIn("202", "13900000002", "1")
        val t = profile("王明")
        assertEquals(View.VISIBLE, t.v<View>(R.id.btnTeacher_cancel).visibility)
        t.v<View>(R.id.btnTeacher_cancel).performClick()
        val d = alert()
        assertEquals("取消申请", title(d))
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { toast() == "取消申请成功" }
        assertEquals(View.VISIBLE, t.v<View>(R.id.tvTeacher_apply).visibility)
        assertEquals(View.GONE, t.v<View>(R.id.btnTeacher_cancel).visibility)
        assertNull(store.order("4101"))
    }

    // ---- rules, branches and error paths ----

    /** Every check of the wizard, in its order; month groups clear each other; back keeps answers; "再检查一下" sends nothing. */
    @Test
    fun wizardChecks() {
        // The wizard is launched directly rather than from the main tab.
        loggedIn("201", "13900000001", "1")
        val w = launch(DemandActivity::class.java)
        val next = w.v<Button>(R.id.btnDemand_next)
        row(w.v(R.id.rvDemand_1), 3).performClick()
        next.performClick()
        // Going back to step 1 keeps the subject that was checked before.
        w.v<View>(R.id.ivDemand_back).performClick()
        assertEquals("共8题当前1题", w.text(R.id.tvDemand_num))
        assertTrue(row(w.v(R.id.rvDemand_1), 3).v<CompoundButton>(R.id.cbLayout).isChecked)
        // Two taps pass step 2 on the spinners' default values alone.
        next.performClick(); next.performClick()
        // Resetting the toasts after each check keeps the next toast() from returning an older
        // message.
        fun says(msg: String) { next.performClick(); assertEquals(msg, toast()); ShadowToast.reset() }
        says("请添加找老师的目的")
        w.v<View>(R.id.rbDemand_3_3).performClick()
        next.performClick()
        says("请安排您的孩子上课时间")
        row(w.v(R.id.rvDemand_4), 6).v<View>(R.id.rbLayout_after).performClick()
        next.performClick()
        says("请选择您的孩子希望在哪里上课")
        w.v<View>(R.id.lyDemand_5_2).performClick()
        next.performClick()
        says("请选择老师的性别")
        // Step 6 checks its three groups one at a time, in order: sex, teaching style, extra
        // request.
        w.v<View>(R.id.rbDemand_no).performClick()
        says("请选择老师的教学特点")
        w.v<View>(R.id.rbDemand_m).performClick()
        says("请选择您对老师的额外要求")
        w.v<View>(R.id.rbDemand_nothing).performClick()
        // Step 7's free text may stay empty: two taps reach step 8 with no toast.
        next.performClick(); next.performClick()
        assertEquals("共8题当前8题", w.text(R.id.tvDemand_num))
        assertNull(toast())
        says("请选择一周教学频次")
        w.v<View>(R.id.rbDemand_8_4).performClick()
        says("请选择一个月的教学频次")
        // Picking `rbDemand_y_1` after `rbDemand_y_10` unchecks the first, although the two sit in
        // different groups.
        w.v<View>(R.id.rbDemand_y_10).performClick(); w.v<View>(R.id.rbDemand_y_1).performClick()
        assertFalse(w.v<CompoundButton>(R.id.rbDemand_y_10).isChecked)
        says("请输入您愿意支付的酬金")
        w.v<EditText>(R.id.etDemand_money).setText("90")
        server.stop() // the server out of reach: the submit says it failed
        next.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnDialog_submit).performClick()
        waitUntil { toast() == "提交失败" }
        // The restarted server must be stored back into `server` for the calls that follow.
        server = restartServer()
        next.performClick()
        // The dialog's restart button closes it without sending anything, so the count stays at 5.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnDialog_restart).performClick()
        settle()
        assertEquals(5, store.demands.size)
        next.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnDialog_submit).performClick()
        waitUntil { store.demands.size == 6 }
        val d = store.demands.last()
        assertEquals(listOf("物理", "在老师家", ",下午", "不限", "幽默", "无", "4次", "1次", "90"), listOf(d.subject, d.area, d.day7, d.sex, d.special, d.extra, d.week, d.month, d.money))
    }

    /** Only a logged-in teacher applies to a demand; a teacher without orders sees the empty view. */
    @Test
    fun entryRules() {
        // As a guest, apply starts SelectLoginActivity and opens no sheet.
        val s = launch(StudentActivity::class.java, android.content.Intent(app, StudentActivity::class.java).putExtra("qId", "304"))
        waitUntil { s.text(R.id.tvStudent_cancel) == "已有0人申请" }
        s.v<View>(R.id.tvStudent_apply).performClick()
        assertEquals(SelectLoginActivity::class.java.name, next(s)!!.component!!.className)
        // A parent gets an alert instead; its message ends with a quoted hint.
        loggedIn("202", "13900000002", "1")
        s.v<View>(R.id.tvStudent_apply).performClick()
        assertEquals("抱歉,老师用户才可以申请", title(alert()))
        assertTrue(shadowOf(alert()).message.endsWith("选择\"老师登录\""))
        // Teacher 102 has no orders, so the orders screen shows its empty view with no items.
        loggedIn("102", "13800000002", "2")
        val o = follow(main(R.id.lyMain_my, R.id.lyMy_order), OrderActivity::class.java)
        waitUntil { o.v<View>(R.id.flOrder_error).visibility == View.VISIBLE }
        assertEquals(0, o.v<RecyclerView>(R.id.rvOrder).adapter!!.itemCount)
    }

    /** A teacher cannot favourite or book; a guest is sent to log in; a refused booking shows the server's message. */
    @Test
    fun profileRoles() {
        // A guest's favourite tap shows a toast and starts the login screen.
        var t = profile("李华")
        t.v<View>(R.id.lyTeacher_collection).performClick()
        assertEquals("请先登录", toast())
        assertEquals(SelectLoginActivity::class.java.name, next(t)!!.component!!.className)
        // A teacher is refused both favouriting and booking with the same alert title, and no
        // order is made.
        loggedIn("101", "13800000001", "2")
        t.v<View>(R.id.lyTeacher_collection).performClick()
        assertEquals("抱歉,家长用户才可以", title(alert()))
        t.v<View>(R.id.tvTeacher_apply).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnDialog_confirm).performClick()
        assertEquals("抱歉,家长用户才可以", title(alert()))
        assertTrue(store.orders.none { it.tId == "102" })
        loggedIn("203", "13900000003", "1")
        t = profile("李华")
        // The booking is added after the profile has loaded, so the screen still offers apply and
        // the server turns the request down with its own message, leaving one order.
        booking("102", "203", "304")
        t.v<View>(R.id.tvTeacher_apply).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnDialog_confirm).performClick()
        waitUntil { toast() == "已预约该老师" }
        assertEquals(1, store.orders.count { it.tId == "102" })
    }

    /** Paying from the detail screen also stays unpaid; a paid order shows confirmed there; class information is refused until paid. */
    @Test
    fun payRules() {
        loggedIn("101", "13800000001", "2")
        val intent = android.content.Intent(app, OrderDetailActivity::class.java).putExtra("id", "401")
        // Paying from the detail screen ends unpaid as well, and the status line keeps its
        // submitted state.
        var a = launch(OrderDetailActivity::class.java, intent)
        waitUntil { a.v<View>(R.id.btnOrderDetail_pay).visibility == View.VISIBLE }
        a.v<View>(R.id.btnOrderDetail_pay).performClick()
        waitUntil(30000) { toast() == "订单未支付" }
        assertEquals("需求已提交,请耐心等等客服联系", a.text(R.id.tvOrderDetail_order))
        // Class information for an unpaid order leaves the name field empty.
        val info = launch(OrderInfoActivity::class.java, android.content.Intent(app, OrderInfoActivity::class.java).putExtra("id", "401"))
        settle()
        assertEquals("", info.text(R.id.tvOrderInfo_name))
        store.order("401").paid = true
        // Relaunched after payment, the detail shows the confirmed status and hides the pay
        // button.
        a = launch(OrderDetailActivity::class.java, intent)
        waitUntil { a.text(R.id.tvOrderDetail_order).isNotEmpty() }
        assertEquals("订单已确认,请耐心等待老师授课", a.text(R.id.tvOrderDetail_order))
        assertEquals(View.GONE, a.v<View>(R.id.btnOrderDetail_pay).visibility)
    }
}
