/*
 * Runs an eight-step questionnaire that fills one Demand object, then hands it to the presenter
 * for submission. The presenter drives which step is shown by calling the setViewVisible methods,
 * and each of them sets index. When the next button is tapped, onClick checks the Demand fields
 * for the current index and then asks the presenter for the following step; on step 8 it passes
 * the Demand and the stored user id to showSubmitDialog. Listeners set up in onActivityCreated
 * write each choice into demand as the user makes it, so the checks read demand and not the
 * widgets. When the intent's "label" extra is "update", initData swaps in the intent's parcelable
 * Demand and pushes its values back into the widgets.
 */
package com.vellatra.teacher.ui.demand

import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.vellatra.teacher.R
import com.vellatra.teacher.getSubjectImage
import com.vellatra.teacher.showToast
import com.vellatra.teacher.adapter.DemandDateAdapter
import com.vellatra.teacher.adapter.DemandSubjectAdapter
import com.vellatra.teacher.model.Demand
import com.vellatra.teacher.model.DemandDate
import com.vellatra.teacher.model.DemandGrade
import com.vellatra.teacher.utils.SPUtil
import com.vellatra.teacher.utils.adapter.MultiItemTypeAdapter

import kotlinx.android.synthetic.main.fragment_demand.*

class DemandFragment : Fragment(), DemandContract.View, View.OnClickListener {

    // Set through setPresenter. Every use is a null-safe call, so nothing happens if no presenter
    // was set.
    private var presenter: DemandContract.Presenter? = null
    private var subjectAdapter: DemandSubjectAdapter? = null
    private var dateAdapter: DemandDateAdapter? = null
    // Adapter for the stage spinner rvDemand_2. It holds one entry for each DemandGrade in
    // spinners, in the same order, so a spinner position indexes spinners directly.
    private var mSpinner1Adapter: ArrayAdapter<String>? = null
    // Starts empty. It is refilled with the grades of whichever stage is selected in rvDemand_2.
    private var mSpinner2Adapter: ArrayAdapter<String>? = null

    // Current step, from 1 to 8. It selects the check in onClick, the target of the back button
    // and the label of the next button.
    private var index: Int = 1
    // Parallel to mSubjectChecks: entry i of the checks belongs to subject i. The subject adapter
    // holds these same list objects, so changes made here show after notifyDataSetChanged.
    private var subjects: ArrayList<String>? = null
    private var mSubjectChecks: ArrayList<Boolean>? = null
    // The record being built. It starts with every field set to an empty string in
    // onActivityCreated, and initData replaces it in update mode.
    private var demand: Demand? = null
    private val TAG = "DemandFragment"
    // Purposes in the order they were checked. addData keeps it at two entries or fewer.
    private val purposes: ArrayList<String> = ArrayList()
    // Each entry is a stage with its grade names. setPurposeCheckedListener appends three entries
    // and never clears the list.
    private val spinners: ArrayList<DemandGrade> = ArrayList()
    // One DemandDate per weekday from 周一 to 周日, each holding morning, afternoon and evening flags.
    // List index 0 to 6 matches demand.day1 to day7.
    private val timers = ArrayList<DemandDate>()


    override fun close() {
        activity?.finish()
    }

    // Hides the container of every step. The setViewVisible methods only make their own views
    // visible, so showing a single step depends on this having run first.
    override fun defaultViewVisible() {
        rvDemand_1.visibility = GONE
        rvDemand_2.visibility = GONE
        spDemand_2.visibility = GONE
        vpDemand_3.visibility = GONE
        cvDemand_4.visibility = GONE
        rvDemand_5.visibility = GONE
        lyDemand_6.visibility = GONE
        etDemand_7.visibility = GONE
        lyDemand_8.visibility = GONE
    }

    // For example, index 3 gives "共8题当前3题".
    private fun getDemandNumText(index: Int): String {
        return String.format("共8题当前%s题", index.toString())
    }

    override fun setViewVisible1(subjects: ArrayList<String>, checks: ArrayList<Boolean>) {
        rvDemand_1.visibility = VISIBLE
        // Reset to 1 so that onClick and the back button treat the screen as step 1.
        index = 1


        tvDemand_explain.text = "您的孩子想提高哪些科目?"
        tvDemand_num.text = getDemandNumText(index)

        // Only the first non-empty list is taken. Coming back to question 1 keeps the existing
        // list and the user's checks. setmDatas and mChecks point the adapter at the lists held
        // here.
        if (this.subjects.isNullOrEmpty()) {
            this.subjects = subjects
            this.mSubjectChecks = checks
            subjectAdapter?.setmDatas(this.subjects!!)
            subjectAdapter?.mChecks = mSubjectChecks!!
            subjectAdapter?.notifyDataSetChanged()
        }

        // Called after index is set, because the label depends on it.
        changeSubmitButtonText()

    }

    // Shows the stage and grade spinners. Their contents come from spinners, which
    // setPurposeCheckedListener builds.
    override fun setViewVisible2(data: ArrayList<DemandGrade>) {
        rvDemand_2.visibility = VISIBLE
        spDemand_2.visibility = VISIBLE
        index = 2

        tvDemand_explain.text = "您孩子的年级?"
        tvDemand_num.text = getDemandNumText(index)

        changeSubmitButtonText()
    }

    override fun setViewVisible3() {
        vpDemand_3.visibility = VISIBLE
        index = 3

        tvDemand_explain.text = "您的孩子找老师的目的?"
        tvDemand_num.text = getDemandNumText(index)
        // The header for step 3 shows the icon and name of the subject chosen in step 1. When km
        // is empty, the header keeps whatever it last showed.
        if (!this.demand?.km.isNullOrEmpty()) {
            val km = demand?.km!!
            ivDemand_3_icon.setImageResource(getSubjectImage(km))
            tvDemand_3_title.text = km
        }
        changeSubmitButtonText()
    }

    // Shows the weekly timetable card. Its rows are the timers list, which is bound to
    // dateAdapter.
    override fun setViewVisible4(data: ArrayList<DemandDate>) {
        cvDemand_4.visibility = VISIBLE
        index = 4

        tvDemand_explain.text = "您安排孩子哪些时间上课?"
        tvDemand_num.text = getDemandNumText(index)
        dateAdapter?.apply {

        }
        changeSubmitButtonText()
    }

    override fun setViewVisible5() {
        rvDemand_5.visibility = VISIBLE
        index = 5

        tvDemand_explain.text = "您的孩子希望在哪里上课?"
        tvDemand_num.text = getDemandNumText(index)

        changeSubmitButtonText()
    }

    override fun setViewVisible6() {
        lyDemand_6.visibility = VISIBLE
        index = 6

        tvDemand_explain.text = "您对老师的要求有哪些?"
        tvDemand_num.text = getDemandNumText(index)

        changeSubmitButtonText()

    }

    override fun setViewVisible7() {
        etDemand_7.visibility = VISIBLE
        index = 7

        tvDemand_explain.text = "您对老师还有什么要求吗?"
        tvDemand_num.text = getDemandNumText(index)


        changeSubmitButtonText()

    }

    override fun setViewVisible8() {
        lyDemand_8.visibility = VISIBLE
        index = 8

        tvDemand_explain.text = "您对老师的教学频次及酬金?"
        tvDemand_num.text = getDemandNumText(index)

        changeSubmitButtonText()

    }

    // Question 8 shows "提交"; the other questions show "下一题".
    private fun changeSubmitButtonText() {
        if (index == 8) {
            btnDemand_next.text = "提交"
        } else {
            btnDemand_next.text = "下一题"
        }
    }

    override fun onClick(v: View?) {

        when (v?.id) {
            R.id.btnDemand_next -> {
                // Each branch checks the fields for its step. If a field is missing, it shows a
                // toast and leaves index unchanged; the presenter is asked for the next step only
                // when the checks pass.
                when (index) {
                    1 -> {
                        // Passes if km (set by tapping a subject) or subject (filled from an
                        // edited record) is non-empty.
                        if (demand?.km.isNullOrEmpty() && demand?.subject.isNullOrEmpty()) {
                            showToast("请选择需要提高的科目")
                        } else {
                            presenter?.toView2()
                        }
                    }
                    2 -> {
                        // Step 2 has no check, because the spinner listeners have already written
                        // grade and cla.
                        presenter?.toView3()
                    }
                    3 -> {
                        // Every purpose is prefixed with a comma. For example, ["拔高", "陪读"]
                        // becomes ",拔高,陪读". initData drops the empty first piece when it reads the
                        // value back.
                        if (purposes.size > 0) {
                            val s = StringBuilder()
                            for ((num, purpose) in purposes.withIndex()) {
                                s.append(",").append(purpose)
                            }
                            demand?.purpose = s.toString()
                            presenter?.toView4()
                        } else {
                            showToast("请添加找老师的目的")
                        }
                    }
                    4 -> {
                        dateAdapter?.apply {
                            // Copies each timetable row's flags into day1 to day7 before the
                            // check, so demand matches what is currently ticked. datas!! throws if
                            // the adapter has no list.
                            for ((num, date) in datas!!.withIndex()) {
                                to4Data(num, date.ch)
                            }
                            // All seven days being empty means no time slot was ticked on any day.
                            if (demand?.day1.isNullOrEmpty() &&
                                demand?.day2.isNullOrEmpty() &&
                                demand?.day3.isNullOrEmpty() &&
                                demand?.day4.isNullOrEmpty() &&
                                demand?.day5.isNullOrEmpty() &&
                                demand?.day6.isNullOrEmpty() &&
                                demand?.day7.isNullOrEmpty()
                            ) {
                                showToast("请安排您的孩子上课时间")
                            } else {
                                presenter?.toView5()
                            }
                        }

                    }
                    5 -> {
                        // area is written by onclick51, onclick52 or onclick53.
                        if (demand?.area.isNullOrEmpty()) {
                            showToast("请选择您的孩子希望在哪里上课")
                        } else {
                            presenter?.toView6()
                        }
                    }
                    6 -> {
                        // Checks run in order, so only the first missing field is reported.
                        when {
                            demand?.sex.isNullOrEmpty() -> {
                                showToast("请选择老师的性别")
                            }
                            demand?.special.isNullOrEmpty() -> {
                                showToast("请选择老师的教学特点")
                            }
                            demand?.extra.isNullOrEmpty() -> {
                                showToast("请选择您对老师的额外要求")
                            }
                            else -> {
                                presenter?.toView7()
                            }
                        }
                    }
                    7 -> {
                        // Step 7's text is optional, so it moves on without a check.
                        presenter?.toView8()
                    }
                    8 -> {
                        when {
                            // week and month come from the radio groups, and money comes from the
                            // amount field.
                            demand?.week.isNullOrEmpty() -> {
                                showToast("请选择一周教学频次")
                            }
                            demand?.month.isNullOrEmpty() -> {
                                showToast("请选择一个月的教学频次")
                            }
                            demand?.money.isNullOrEmpty() -> {
                                showToast("请输入您愿意支付的酬金")
                            }
                            else -> {
                                // Reads the user id saved under "user_id", defaulting to an empty
                                // string. activity!! throws if the fragment is detached.
                                val userId = SPUtil.get(activity!!, "user_id", "")
                                presenter?.showSubmitDialog(
                                    activity!!,
                                    clDemand,
                                    demand!!,
                                    userId
                                )
                            }
                        }
                    }
                }

            }
            R.id.ivDemand_back -> {
                // Back on step 1 leaves the screen, as the close icon does.
                if (index == 1) {
                    activity?.finish()
                } else {
                    // index is decremented before the when, so the call targets the previous step.
                    // For example, on step 5 index becomes 4 and toView4 runs. After the decrement
                    // index is at most 7, so there is no case for 8.
                    index--
                    when (index) {
                        1 -> presenter?.toView1()
                        2 -> presenter?.toView2()
                        3 -> presenter?.toView3()
                        4 -> presenter?.toView4()
                        5 -> presenter?.toView5()
                        6 -> presenter?.toView6()
                        7 -> presenter?.toView7()
                    }
                    // The step methods also call changeSubmitButtonText. This call refreshes the
                    // label even if the presenter calls nothing.
                    changeSubmitButtonText()
                }
            }
            R.id.ivDemand_close -> activity?.finish()

        }
    }

    override fun setPresenter(presenter: DemandContract.Presenter) {
        this.presenter = presenter
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_demand, container, false)
    }

    // Order matters here. The subject adapter is built over the empty lists, then the presenter
    // starts, then spinners, timers and their adapters are built, and only then does update mode
    // read all of them.
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The subject grid has four columns.
        rvDemand_1.layoutManager = GridLayoutManager(activity, 4)
        rvDemand_4.layoutManager = LinearLayoutManager(activity)

        // Empty lists make setViewVisible1 take the list the presenter supplies.
        subjects = arrayListOf()
        mSubjectChecks = arrayListOf()

        // Every one of the 21 fields starts as an empty string, so each isNullOrEmpty check in
        // onClick fails until a listener fills that field.
        demand = Demand(
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            ""
        )
        // The adapter receives the same list objects that setViewVisible1 and the click handler
        // update.
        subjectAdapter = DemandSubjectAdapter(
            activity!!, R.layout.layout_demand_1_item, subjects!!, mSubjectChecks!!
        )
        subjectAdapter?.setOnItemClickListener(object :
            MultiItemTypeAdapter.OnItemClickListener<String> {
            override fun onItemClick(
                view: View,
                holder: RecyclerView.ViewHolder,
                o: String,
                position: Int
            ) {
                // Single choice: only the tapped position becomes true, and km takes that subject.
                // For example, tapping position 2 in a list of four gives [false, false, true,
                // false].
                if (!mSubjectChecks.isNullOrEmpty()) {
                    for (i in mSubjectChecks!!.indices) {
                        mSubjectChecks!![i] = i == position
                        if (i == position) demand?.km = subjects!![i]
                    }
                    subjectAdapter?.mChecks = mSubjectChecks!!
                    subjectAdapter?.notifyDataSetChanged()
                }
            }

            override fun onItemLongClick(
                view: View,
                holder: RecyclerView.ViewHolder,
                o: String,
                position: Int
            ): Boolean {
                // Returning false leaves the long press unhandled.
                return false
            }

        })

        rvDemand_1.adapter = subjectAdapter
        btnDemand_next.setOnClickListener(this@DemandFragment)
        ivDemand_back.setOnClickListener(this@DemandFragment)
        ivDemand_close.setOnClickListener(this@DemandFragment)


        // spinners, timers and dateAdapter do not exist yet when start() runs;
        // setPurposeCheckedListener creates them on the next line.
        presenter?.start()
        setPurposeCheckedListener()
        onClick5Listener()

        // Only an intent whose "label" extra is "update" preloads a saved record.
        if (activity!!.intent.getStringExtra("label") == "update") {
            initData()
        }
    }

    private fun initData() {
        // Replaces demand entirely. If the extra is absent, demand becomes null and the purpose!!
        // below throws.
        demand = activity!!.intent.getParcelableExtra("data")
        // Copying subject into km lets the step 1 check and the step 3 header see the saved
        // subject.
        demand?.km = demand?.subject
        // The saved subject can only be marked if subjects has been filled by this point.
        // Otherwise the loop does nothing.
        for (i in subjects!!.indices) {
            if (subjects!![i] == demand?.subject) {
                mSubjectChecks!![i] = true
                subjectAdapter?.notifyDataSetChanged()
            }
        }

        // Finds the saved stage, selects it, and fills the grade adapter directly so that
        // spDemand_2.setSelection can find the saved class at its index in that stage's grades.
        for (i in spinners.indices) {
            if (demand?.grade == spinners[i].grade) {
                rvDemand_2.setSelection(i)
                mSpinner2Adapter?.setNotifyOnChange(false)
                mSpinner2Adapter?.clear()
                mSpinner2Adapter?.addAll(spinners[i].grades)
                mSpinner2Adapter?.notifyDataSetChanged()
                spinners[i].grades.indices
                    .filter { demand?.cla == spinners[i].grades[it] }
                    .forEach { spDemand_2.setSelection(it) }
            }
        }

        // For example, ",拔高,陪读" splits into ["", "拔高", "陪读"], and dropping the empty first piece
        // leaves ["拔高", "陪读"].
        var list = ArrayList(demand?.purpose!!.split(","))
        if (list[0].isEmpty()) {
            list.removeAt(0)
        }

        // Cleared because checking buttons in init3View fires their listeners, which add each
        // purpose back through addData, and that method stops at two entries.
        purposes.clear()
        init3View(list[0])
        // a demand may carry only one purpose
        if (list.size > 1) {
            init3View(list[1])
        }
        init4View()
        init5View()
        init6View()
        init8View()
    }

    // Checking a button fires its radio group's listener, which overwrites demand.week or
    // demand.month with that button's text. For example, a stored "2" becomes the text of
    // rbDemand_8_2.
    private fun init8View() {
        // Both the bare number and the number followed by "次" are matched. Any other value,
        // including an empty one, checks rbDemand_8_4.
        when (demand?.week) {
            "1", "1次" -> rbDemand_8_1.isChecked = true
            "2", "2次" -> rbDemand_8_2.isChecked = true
            "3", "3次" -> rbDemand_8_3.isChecked = true
            else -> rbDemand_8_4.isChecked = true
        }

        // Any value from 3 to 9 checks rbDemand_y_3. Anything else checks rbDemand_y_10.
        when (demand?.month) {
            "1", "1次" -> rbDemand_y_1.isChecked = true
            "2", "2次" -> rbDemand_y_2.isChecked = true
            "3", "3次", "4", "4次", "5", "5次", "6", "6次", "7", "7次", "8", "8次", "9", "9次" -> rbDemand_y_3.isChecked =
                true
            else -> rbDemand_y_10.isChecked = true
        }

        if (!demand?.otherMark.isNullOrEmpty()) {
            etDemand_other8.setText(demand?.otherMark)
        }


        if (!demand?.money.isNullOrEmpty()) {
            etDemand_money.setText(demand?.money)
        }

    }

    // As in init8View, checking a button makes the group listener write that button's text back
    // into demand. Unmatched values fall back to rbDemand_no, rbDemand_n or rbDemand_nothing.
    private fun init6View() {

        when (demand?.sex) {
            "女", "女老师" -> rbDemand_female.isChecked = true
            "男", "男老师" -> rbDemand_male.isChecked = true
            else -> rbDemand_no.isChecked = true
        }

        when (demand?.special) {
            "严格" -> rbDemand_y.isChecked = true
            "有针对性" -> rbDemand_z.isChecked = true
            "幽默" -> rbDemand_m.isChecked = true
            else -> rbDemand_n.isChecked = true
        }

        when (demand?.extra) {
            "名校毕业" -> rbDemand_mx.isChecked = true
            "教学经验", "教学经验丰富" -> rbDemand_j.isChecked = true
            else -> rbDemand_nothing.isChecked = true
        }

        if (!demand?.mark.isNullOrEmpty()) {
            // Setting the text fires the TextWatcher on etDemand_7, which stores the same text
            // into demand.mark.
            etDemand_7.setText(demand?.mark)
        }

    }

    // Each onclick method rewrites demand.area. An empty or unmatched area goes to onclick53 and
    // is stored as "都可以".
    private fun init5View() {

        when (demand?.area) {
            "在老师家" -> onclick52()
            "在自己家" -> onclick51()
            else -> onclick53()
        }
    }

    // Days whose stored string is empty keep their current flags. For example, ",上午,晚上" gives
    // [true, false, true].
    private fun init4View() {
        for (i in timers.indices) {
            val s = get4WeekData(i)
            if (s.isNotEmpty()) {
                var list = ArrayList(s.split(","))
                if (list[0].isEmpty()) {
                    list.removeAt(0)
                }

                var morning = false
                var afternoon = false
                var evening = false
                for (k in list.indices) {
                    // Once a flag is true it stays true, so later pieces cannot reset it.
                    if (!morning) morning = (list[k] == "上午")
                    if (!afternoon) afternoon = (list[k] == "下午")
                    if (!evening) evening = (list[k] == "晚上")
                }
                timers[i].ch = arrayOf(morning, afternoon, evening)
            }
        }
        // Points the adapter at timers and redraws the rows with the new flags.
        dateAdapter?.setmDatas(timers)
        dateAdapter?.notifyDataSetChanged()
    }

    // Index 0 maps to day1, and so does any index outside 1 to 6.
    private fun get4WeekData(x: Int): String {
        return when (x) {
            1 -> demand?.day2!!
            2 -> demand?.day3!!
            3 -> demand?.day4!!
            4 -> demand?.day5!!
            5 -> demand?.day6!!
            6 -> demand?.day7!!
            else -> demand?.day1!!
        }
    }

    // Any purpose not in the list checks rbDemand_3_7. The button's listener then adds that
    // button's text to purposes.
    private fun init3View(purpose: String) {
        when (purpose) {
            "择校" -> rbDemand_3_2.isChecked = true
            "拔高" -> rbDemand_3_5.isChecked = true
            "陪读" -> rbDemand_3_6.isChecked = true
            "升学考" -> rbDemand_3_1.isChecked = true
            "打基础" -> rbDemand_3_3.isChecked = true
            "找技巧" -> rbDemand_3_8.isChecked = true
            "提兴趣" -> rbDemand_3_4.isChecked = true
            else -> rbDemand_3_7.isChecked = true
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops the presenter whenever the fragment pauses.
        presenter?.stop()
    }

    // Builds the stage and grade data, both spinners and their listeners, the eight purpose
    // listeners, and the seven timetable rows with their adapter.
    private fun setPurposeCheckedListener() {
        spinners.add(
            DemandGrade(
                "小学", arrayListOf(
                    "一年级",
                    "二年级",
                    "三年级",
                    "四年级",
                    "五年级",
                    "六年级"
                )
            )
        )
        spinners.add(DemandGrade("初中", arrayListOf("初一", "初二", "初三")))
        spinners.add(DemandGrade("高中", arrayListOf("高一", "高二", "高三")))

        val mSpinner1Data: MutableList<String> = mutableListOf()
        for (i in spinners) {
            mSpinner1Data.add(i.grade)
        }

        // The adapters and spinner listeners are created only on the first call, when
        // mSpinner1Adapter is still null.
        if (mSpinner1Adapter == null) {
            mSpinner1Adapter = ArrayAdapter(
                activity!!,
                R.layout.spinner_item_select,
                mSpinner1Data
            )
            mSpinner1Adapter?.setDropDownViewResource(R.layout.spinner_item_drop)
            rvDemand_2.adapter = this.mSpinner1Adapter
            mSpinner2Adapter = ArrayAdapter(activity!!, R.layout.spinner_item_select, mutableListOf())
            mSpinner2Adapter?.setDropDownViewResource(R.layout.spinner_item_drop)
            spDemand_2.adapter = this.mSpinner2Adapter

            // Selecting a stage refills the grade spinner with that stage's grades and writes the
            // stage name into demand.grade. For example, position 1 loads 初一, 初二 and 初三 and sets
            // grade to "初中".
            rvDemand_2.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    v: View?,
                    position: Int,
                    id: Long
                ) {
                    // Turning off auto-notify stops clear and addAll from each refreshing the
                    // spinner, so only the explicit notify below does.
                    mSpinner2Adapter?.setNotifyOnChange(false)
                    mSpinner2Adapter?.clear()
                    mSpinner2Adapter?.addAll(spinners[position].grades)
                    mSpinner2Adapter?.notifyDataSetChanged()

                    demand?.apply {
                        grade = spinners[position].grade
                    }

                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }


            // Writes the selected grade name into demand.cla. getItem(...)!! throws if the adapter
            // has no item at that position.
            spDemand_2.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    v: View?,
                    position: Int,
                    id: Long
                ) {
                    demand?.apply {
                        cla = mSpinner2Adapter?.getItem(position)!!
                    }

                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        }

        // The button text is the purpose value stored. When addData unchecks a third choice, this
        // listener fires again with false, and removeData then finds nothing to remove.
        rbDemand_3_1.setOnCheckedChangeListener { view, isCheck ->
            if (isCheck)
                addData(view.text.toString(), view)
            else
                removeData(view.text.toString())
        }

        rbDemand_3_2.setOnCheckedChangeListener { view, isCheck ->
            if (isCheck) {
                addData(view.text.toString(), view)
            } else {
                removeData(view.text.toString())
            }
        }

        rbDemand_3_3.setOnCheckedChangeListener { view, isCheck ->
            if (isCheck) {
                addData(view.text.toString(), view)
            } else {
                removeData(view.text.toString())
            }
        }

        rbDemand_3_4.setOnCheckedChangeListener { view, isCheck ->
            if (isCheck) {
                addData(view.text.toString(), view)
            } else {
                removeData(view.text.toString())
            }
        }

        rbDemand_3_5.setOnCheckedChangeListener { view, isCheck ->
            if (isCheck) {
                addData(view.text.toString(), view)
            } else {
                removeData(view.text.toString())
            }
        }

        rbDemand_3_6.setOnCheckedChangeListener { view, isCheck ->
            if (isCheck) {
                addData(view.text.toString(), view)
            } else {
                removeData(view.text.toString())
            }
        }

        rbDemand_3_7.setOnCheckedChangeListener { view, isCheck ->
            if (isCheck) {
                addData(view.text.toString(), view)
            } else {
                removeData(view.text.toString())
            }

        }

        rbDemand_3_8.setOnCheckedChangeListener { view, isCheck ->
            if (isCheck) {
                addData(view.text.toString(), view)
            } else {
                removeData(view.text.toString())
            }
        }

        // The rows are in weekday order, and that order fixes which dayN field each row is saved
        // to.
        timers.add(DemandDate("周一", arrayOf(false, false, false)))
        timers.add(DemandDate("周二", arrayOf(false, false, false)))
        timers.add(DemandDate("周三", arrayOf(false, false, false)))
        timers.add(DemandDate("周四", arrayOf(false, false, false)))
        timers.add(DemandDate("周五", arrayOf(false, false, false)))
        timers.add(DemandDate("周六", arrayOf(false, false, false)))
        timers.add(DemandDate("周日", arrayOf(false, false, false)))
        dateAdapter = DemandDateAdapter(
            activity!!,
            R.layout.layout_demand_time_item,
            timers
        )

        rvDemand_4.adapter = dateAdapter

    }

    // Removes the first matching entry. An absent value leaves the list as it was.
    private fun removeData(purpose: String) {
        if (purposes.size > 0) {
            purposes.remove(purpose)
        }
    }

    // The limit is two. For example, with ["拔高", "陪读"] already chosen, a third check shows the
    // toast and unchecks that button.
    private fun addData(purpose: String, button: CompoundButton) {
        if (purposes.size >= 2) {
            showToast("最多只能添加两个")
            button.isChecked = false
        } else {
            purposes.add(purpose)
        }
    }

    // Builds a comma-prefixed list of the ticked slots and stores it in the dayN field for row i.
    // For example, [true, false, true] gives ",上午,晚上". It returns true when nothing is ticked.
    private fun to4Data(i: Int, checks: Array<Boolean>): Boolean {
        val s = StringBuilder("")
        if (checks[0]) s.append(",").append("上午")
        if (checks[1]) s.append(",").append("下午")
        if (checks[2]) s.append(",").append("晚上")
        when (i) {
            0 -> demand?.day1 = s.toString()
            1 -> demand?.day2 = s.toString()
            2 -> demand?.day3 = s.toString()
            3 -> demand?.day4 = s.toString()
            4 -> demand?.day5 = s.toString()
            5 -> demand?.day6 = s.toString()
            6 -> demand?.day7 = s.toString()
        }
        return s.isEmpty()
    }

    // Wires the three location rows, the radio groups of steps 6 and 8, and the three text fields,
    // each writing straight into demand.
    private fun onClick5Listener() {
        lyDemand_5_1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onclick51()
            }

        })

        lyDemand_5_2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onclick52()
            }

        })

        lyDemand_5_3.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onclick53()
            }

        })

        rgDemand_6_sex.setOnCheckedChangeListener { _: RadioGroup, checkedId: Int ->
            if (checkedId != -1) {
                val button: RadioButton? = view?.findViewById(checkedId)
                demand?.sex = button?.text.toString()
            }
        }

        rgDemand_6_t.setOnCheckedChangeListener { _: RadioGroup, checkedId: Int ->
            if (checkedId != -1) {
                val button: RadioButton? = view?.findViewById(checkedId)
                demand?.special = button?.text.toString()
            }
        }

        rgDemand_6_e.setOnCheckedChangeListener { _: RadioGroup, checkedId: Int ->
            if (checkedId != -1) {
                val button: RadioButton? = view?.findViewById(checkedId)
                demand?.extra = button?.text.toString()
            }
        }


        rgDemand_8_p.setOnCheckedChangeListener { _: RadioGroup, checkedId: Int ->
            if (checkedId != -1) {
                val button: RadioButton? = view?.findViewById(checkedId)
                demand?.week = button?.text.toString()
            }
        }

        // Month choices are split across rgDemand_8_y and rgDemand_8_y2, which both write
        // demand.month. Checking a button in one group clears the other, and the -1 that the
        // cleared group reports is ignored.
        rgDemand_8_y.setOnCheckedChangeListener { _: RadioGroup, checkedId: Int ->
            if (checkedId != -1) {
                val button: RadioButton? = view?.findViewById(checkedId)
                if (button?.isChecked!!) {
                    rgDemand_8_y2.clearCheck()
                    demand?.month = button.text.toString()
                }
            }
        }

        rgDemand_8_y2.setOnCheckedChangeListener { _: RadioGroup, checkedId: Int ->
            if (checkedId != -1) {
                rgDemand_8_y.clearCheck()
                val button: RadioButton? = view?.findViewById(checkedId)
                if (button?.isChecked!!) {
                    rgDemand_8_y.clearCheck()
                    demand?.month = button.text.toString()
                }
            }
        }

        etDemand_7.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (s.isNullOrEmpty()) {
                    // An empty note is stored as an empty string. Step 7 has no check, so this is
                    // accepted.
                    demand?.mark = ""
                } else {
                    demand?.mark = s.toString()
                }
            }

        })

        etDemand_other8.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (s.isNullOrEmpty()) {
                    // An empty field stores the default sentence "暂时没有其他要求" instead of an empty
                    // string.
                    demand?.otherMark = "暂时没有其他要求"
                } else {
                    demand?.otherMark = s.toString()
                }
            }

        })

        etDemand_money.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (s.isNullOrEmpty()) {
                    // Clearing the field empties money, so the step 8 check fails again.
                    demand?.money = ""
                } else {
                    demand?.money = s.toString()
                }
            }

        })

    }

    // Resets all three location options, then highlights option 1 in colorAccent, checks its
    // button and records "在自己家". getColor with a theme is used on API 23 and above, and the
    // one-argument form below that. The icon tint is applied only from API 21, where ImageView
    // gained imageTintList.
    private fun onclick51() {
        default5View()
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                ivDemand_5_icon1.imageTintList =
                    ColorStateList.valueOf(
                        resources.getColor(
                            R.color.colorAccent,
                            null
                        )
                    )
            } else {
                ivDemand_5_icon1.imageTintList =
                    ColorStateList.valueOf(
                        resources.getColor(
                            R.color.colorAccent
                        )
                    )
            }
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            tvDemand_5_title1.setTextColor(
                ColorStateList.valueOf(
                    resources.getColor(
                        R.color.colorAccent,
                        null
                    )
                )
            )
        } else {
            tvDemand_5_title1.setTextColor(
                ColorStateList.valueOf(
                    resources.getColor(
                        R.color.colorAccent
                    )
                )
            )
        }
        rbDemand_5_1.isChecked = true
        demand?.area = "在自己家"
    }

    // Same steps as onclick51, applied to option 2 and recording "在老师家".
    private fun onclick52() {
        default5View()
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                ivDemand_5_icon2.imageTintList =
                    ColorStateList.valueOf(
                        resources.getColor(
                            R.color.colorAccent,
                            null
                        )
                    )
            } else {
                ivDemand_5_icon2.imageTintList =
                    ColorStateList.valueOf(
                        resources.getColor(
                            R.color.colorAccent
                        )
                    )
            }
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            tvDemand_5_title2.setTextColor(
                ColorStateList.valueOf(
                    resources.getColor(
                        R.color.colorAccent,
                        null
                    )
                )
            )
        } else {
            tvDemand_5_title2.setTextColor(
                ColorStateList.valueOf(
                    resources.getColor(
                        R.color.colorAccent
                    )
                )
            )
        }
        rbDemand_5_2.isChecked = true
        demand?.area = "在老师家"
    }

    // Same steps as onclick51, applied to option 3 and recording "都可以". init5View also uses this
    // as the fallback.
    private fun onclick53() {
        default5View()
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                ivDemand_5_icon3.imageTintList =
                    ColorStateList.valueOf(
                        resources.getColor(
                            R.color.colorAccent,
                            null
                        )
                    )
            } else {
                ivDemand_5_icon3.imageTintList =
                    ColorStateList.valueOf(
                        resources.getColor(
                            R.color.colorAccent
                        )
                    )
            }
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            tvDemand_5_title3.setTextColor(
                ColorStateList.valueOf(
                    resources.getColor(
                        R.color.colorAccent,
                        null
                    )
                )
            )
        } else {
            tvDemand_5_title3.setTextColor(
                ColorStateList.valueOf(
                    resources.getColor(
                        R.color.colorAccent
                    )
                )
            )
        }
        rbDemand_5_3.isChecked = true
        demand?.area = "都可以"
    }

    // Returns every icon and title to text_black and unchecks all three buttons. Because each
    // onclick method calls this before checking its own button, only one location button stays
    // checked.
    private fun default5View() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                ivDemand_5_icon1.imageTintList =
                    ColorStateList.valueOf(
                        resources.getColor(
                            R.color.text_black,
                            null
                        )
                    )
                ivDemand_5_icon2.imageTintList =
                    ColorStateList.valueOf(
                        resources.getColor(
                            R.color.text_black,
                            null
                        )
                    )
                ivDemand_5_icon3.imageTintList =
                    ColorStateList.valueOf(
                        resources.getColor(
                            R.color.text_black,
                            null
                        )
                    )
            } else {
                ivDemand_5_icon1.imageTintList =
                    ColorStateList.valueOf(
                        resources.getColor(
                            R.color.text_black
                        )
                    )
                ivDemand_5_icon2.imageTintList =
                    ColorStateList.valueOf(
                        resources.getColor(
                            R.color.text_black
                        )
                    )
                ivDemand_5_icon3.imageTintList =
                    ColorStateList.valueOf(
                        resources.getColor(
                            R.color.text_black
                        )
                    )
            }
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            tvDemand_5_title1.setTextColor(
                ColorStateList.valueOf(
                    resources.getColor(
                        R.color.text_black,
                        null
                    )
                )
            )
            tvDemand_5_title2.setTextColor(
                ColorStateList.valueOf(
                    resources.getColor(
                        R.color.text_black,
                        null
                    )
                )
            )
            tvDemand_5_title3.setTextColor(
                ColorStateList.valueOf(
                    resources.getColor(
                        R.color.text_black,
                        null
                    )
                )
            )
        } else {
            tvDemand_5_title1.setTextColor(
                ColorStateList.valueOf(
                    resources.getColor(
                        R.color.text_black
                    )
                )
            )
            tvDemand_5_title2.setTextColor(
                ColorStateList.valueOf(
                    resources.getColor(
                        R.color.text_black
                    )
                )
            )
            tvDemand_5_title3.setTextColor(
                ColorStateList.valueOf(
                    resources.getColor(
                        R.color.text_black
                    )
                )
            )
        }
        rbDemand_5_1.isChecked = false
        rbDemand_5_2.isChecked = false
        rbDemand_5_3.isChecked = false
    }
}
