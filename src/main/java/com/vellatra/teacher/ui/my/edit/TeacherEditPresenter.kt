/*
 * Runs an edit screen for one section of a teacher profile: basic info, intro, education,
 * experience or teaching area, chosen by the code given to setType. The caller sets the type
 * first, then passes the launching Intent to setIntent, which copies the matching extra into a
 * model field. start then asks the view to show that section, and each show method inflates a
 * layout into the given container, fills it from the model and wires dialogs that write choices
 * straight back into the model and its widgets. The edit ends when save, the intro save button,
 * the current-area button or the delete path packs the model into a result Intent and closes the
 * view.
 */
package com.vellatra.teacher.ui.my.edit

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.vellatra.teacher.R
import com.vellatra.teacher.base.HttpRetrofit
import com.vellatra.teacher.base.HttpService
import com.vellatra.teacher.model.Basic
import com.vellatra.teacher.model.DemandGrade
import com.vellatra.teacher.model.TeacherEdit
import com.vellatra.teacher.removeLastWord
import com.vellatra.teacher.showToast
import com.vellatra.teacher.utils.MD5
import com.vellatra.teacher.utils.SPUtil
import com.vellatra.teacher.utils.city.DistrictModel
import com.vellatra.teacher.utils.city.XmlParserHandler
import com.vellatra.teacher.weight.WheelView

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Calendar
import java.util.Collections

import javax.xml.parsers.SAXParserFactory

import kotlin.jvm.internal.Ref

import org.json.JSONException
import org.json.JSONObject
import org.reactivestreams.Subscriber
import org.reactivestreams.Subscription

/**
 * Holds per-screen state: the widget fields are set only by the show method that ran, and save and
 * the dialog callbacks read them later. Because of that, a callback only sees the widgets of the
 * section that was actually shown.
 */
class TeacherEditPresenter(private val view: TeacherEditContract.View?) : TeacherEditContract.Presenter {

    companion object {
        /**
         * Section codes. Within this class they are only compared for equality, in the when blocks
         * of start, setIntent and save, and save has no branch for TYPE_INTRO.
         */
        const val TYPE_BASIC = 218
        const val TYPE_INTRO = 219
        const val TYPE_SCHOOL = 220
        const val TYPE_EX = 221
        const val TYPE_AREA = 222
    }

    /**
     * Starts at 0, which matches no section code, so start, setIntent and save do nothing until
     * setType has been called.
     */
    private var type = 0
    // 个人基本信息控件
    private var tvName: EditText? = null
    /**
     * The basic-section widgets below are null until showBasic assigns them. save reads the
     * editable ones, and the sex, subject and grade dialogs write to the TextViews.
     */
    private var tvTitle: EditText? = null
    private var tvSex: TextView? = null
    private var tvSubject: TextView? = null
    private var tvGrade: TextView? = null
    private var tvMoney: EditText? = null
    // 地区数据
    private var mProvinceData: ArrayList<String>? = null
    /**
     * Maps a province name to its city names. getAreaInfo fills it on a background thread, and
     * AreaObserver reads it on the main thread after the parse has finished.
     */
    val mCitesDataMap = HashMap<String, Array<String>>()
    /**
     * Maps a city name to its district names. If two cities share a name, the later one parsed
     * replaces the earlier entry.
     */
    private val mDistrictDatasMap = HashMap<String, Array<String>>()
    /**
     * Maps a district name to its zip code. A district name that repeats across cities keeps only
     * the last zip code parsed.
     */
    private val mZipCodeDataMap = HashMap<String, String>()
    // 值
    private var basic: Basic? = null
    /**
     * Each value field below is loaded by setIntent for its own section and written back into the
     * result Intent under the same extra key. This lets an edit round-trip to the caller.
     */
    private var intro: String? = null
    private var school: TeacherEdit? = null
    private var ex: TeacherEdit? = null
    /**
     * Not private because AreaObserver replaces it when a city is picked from the spinners.
     */
    var area: ArrayList<String>? = null
    // 学历信息控件
    private var tvSchool: EditText? = null
    /**
     * Education-section widgets, assigned in showSchool. save copies their text into school.
     */
    private var tvEducation: EditText? = null
    private var tvProfessional: EditText? = null
    private var tvGrade2: TextView? = null

    init {
        // Registers itself with the view at construction, so the view can call back into start,
        // save and the show methods.
        view?.setPresenter(this)
    }

    /**
     * Copies widget text into the section's model and returns it with RESULT_OK before closing.
     * Fields set by dialogs (sex, subjects, grades, times, type) are already in the model by this
     * point, so only free-text fields are read here.
     */
    override fun save(activity: TeacherEditActivity) {
        when (type) {
            // A null basic closes the view without a result. showBasic replaces a null basic with
            // an empty one, so this normally happens only if the section was never shown.
            TYPE_BASIC -> if (basic != null) {
                val intent = Intent()
                basic?.name = tvName?.text.toString()
                basic?.title = tvTitle?.text.toString()
                basic?.money = tvMoney?.text.toString()
                intent.putExtra("basic", basic)
                activity.setResult(AppCompatActivity.RESULT_OK, intent)
                view?.close()
            } else view?.close()
            // The school start and end times were already written by showTime modes 1 and 2. Only
            // the three text fields are copied here.
            TYPE_SCHOOL -> if (school != null) {
                val intent = Intent()
                school?.school = tvSchool?.text.toString()
                school?.education = tvEducation?.text.toString()
                school?.professional = tvProfessional?.text.toString()
                // The "delete" flag is false here and true in the delete paths of showEx and
                // delete(), so the receiver can tell an update from a removal.
                intent.putExtra("delete", false)
                intent.putExtra("school", school)
                activity.setResult(AppCompatActivity.RESULT_OK, intent)
                view?.close()
            } else view?.close()
            TYPE_EX -> if (ex != null) {
                // Content must be longer than 10 characters, so exactly 10 is rejected with a
                // toast and the view stays open. Content is kept current by the TextWatcher in
                // showEx, not read from the widget here.
                if (ex?.content!!.length > 10) {
                    val intent = Intent()
                    intent.putExtra("delete", false)
                    intent.putExtra("ex", ex)
                    activity.setResult(AppCompatActivity.RESULT_OK, intent)
                    view?.close()
                } else {
                    showToast(activity, "请输入10字以上的内容")
                }
            }
            // area is non-null when the Intent carried one or when a city was chosen in showArea.
            // Otherwise the view closes with no result set.
            TYPE_AREA -> {
                if (area != null) {
                    val intent = Intent()
                    intent.putStringArrayListExtra("area", area)
                    activity.setResult(AppCompatActivity.RESULT_OK, intent)
                    view?.close()
                }
                view?.close()
            }
        }
    }

    /**
     * Dispatches on type to the view's matching show call. With the default type 0 nothing is
     * shown.
     */
    override fun start() {
        when (type) {
            TYPE_BASIC -> view?.showBasic()
            TYPE_INTRO -> view?.showIntro()
            TYPE_SCHOOL -> view?.showSchool()
            TYPE_EX -> view?.showEx()
            TYPE_AREA -> view?.showArea()
        }
    }

    override fun stop() {
    }

    /**
     * Inflates the basic layout, caches its widgets in fields for save and the dialogs, and fills
     * them from basic. Subjects and grades are shown as one slash-joined string.
     */
    override fun showBasic(context: FragmentActivity, viewGroup: ViewGroup) {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_data_basic, viewGroup, false)
        viewGroup.addView(view)
        tvName = view.findViewById(R.id.etBasic_name)
        tvTitle = view.findViewById(R.id.etBasic_title)
        tvSex = view.findViewById(R.id.etBasic_sex)
        tvSubject = view.findViewById(R.id.etBasic_subject)
        tvGrade = view.findViewById(R.id.etBasic_grade)
        tvMoney = view.findViewById(R.id.etBasic_money)
        if (basic != null) {
            tvName?.setText(basic!!.name)
            tvTitle?.setText(basic!!.title)
            tvSex?.text = basic!!.sex
            val subjectBuilder = StringBuilder()
            // Joins the list with "/" placed only between items, so ["数学", "英语"] becomes "数学/英语"
            // and an empty list gives "".
            for (s in basic!!.subject!!) {
                if (subjectBuilder.isNotEmpty()) {
                    subjectBuilder.append("/")
                }
                subjectBuilder.append(s)
            }
            tvSubject?.text = subjectBuilder.toString()
            val gradeBuilder = StringBuilder()
            for (s in basic!!.grade!!) {
                if (gradeBuilder.isNotEmpty()) {
                    gradeBuilder.append("/")
                }
                gradeBuilder.append(s)
            }
            tvGrade?.text = gradeBuilder.toString()
            tvMoney?.setText(basic!!.money)
        } else {
            // An empty Basic gives the sex, subject and grade dialogs an object to write into.
            // Without it, their basic?.x assignments would be skipped and save would close with no
            // result.
            basic = Basic("", "", "", ArrayList(), ArrayList(), "")
        }
        tvSex?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Code 1 selects the sex branch in showChoice, which updates both tvSex and
                // basic.sex.
                showChoice(context, "请选择性别", R.array.sex, 1)
            }
        })
        // Code 1 in showMultiChoice writes to basic.subject and tvSubject.
        tvSubject?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showMultiChoice(context, "请选择科目(多选)", R.array.subject, 1)
            }
        })
        val grades = ArrayList<DemandGrade>()
        grades.add(DemandGrade("小学", arrayListOf("一年级", "二年级", "三年级", "四年级", "五年级", "六年级")))
        grades.add(DemandGrade("初中", arrayListOf("初一", "初二", "初三")))
        grades.add(DemandGrade("高中", arrayListOf("高一", "高二", "高三")))
        tvGrade?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Code 3 in showMultiChoice writes to basic.grade and tvGrade.
                showMultiChoice(context, "请选择年级(多选)", R.array.grade, 3)
            }
        })
    }

    /**
     * Shows the intro editor. The save button here returns the result itself, because save() has
     * no TYPE_INTRO branch.
     */
    override fun showIntro(context: FragmentActivity, viewGroup: ViewGroup) {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_data_intro, viewGroup, false)
        viewGroup.addView(view)
        val etIntro = view.findViewById<EditText>(R.id.etIntro)
        val tvNum = view.findViewById<TextView>(R.id.tvIntro_num)
        val btnSave = view.findViewById<Button>(R.id.btnIntro_save)
        if (intro != null) {
            etIntro.setText(intro)
        }
        etIntro.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // intro is updated on every change, so the save button below always reads the
                // latest text, not the widget.
                intro = s.toString()
                // The counter reads length/200, for example 45 characters shows "45/200". The 200
                // is only displayed and is not enforced in this method.
                tvNum.text = StringBuilder().append(s?.length).append("/").append(200).toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        btnSave.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // If no intro came in the Intent and the text was never edited, intro stays null
                // and the click does nothing.
                if (intro != null) {
                    // Requires more than 10 characters, so an intro of exactly 10 shows the toast
                    // and is not saved.
                    if (intro!!.length > 10) {
                        val intent = Intent()
                        intent.putExtra("intro", intro)
                        context.setResult(AppCompatActivity.RESULT_OK, intent)
                        // getView() is used because the local val named view shadows the
                        // presenter's view inside this method.
                        getView()?.close()
                    } else {
                        showToast(context, "请输入字数超过10的个人简介")
                    }
                }
            }
        })
    }

    /**
     * Shares its layout with showEx. The education fields are read by save, and the start and end
     * fields are set through showTime modes 1 and 2, which write into school.
     */
    override fun showSchool(context: FragmentActivity, viewGroup: ViewGroup) {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_data_intro_item, viewGroup, false)
        viewGroup.addView(view)
        val tvDelete = view.findViewById<TextView>(R.id.tvIntro_delete)
        tvSchool = view.findViewById(R.id.etIntro_school)
        tvEducation = view.findViewById(R.id.etIntro_education)
        tvProfessional = view.findViewById(R.id.etIntro_professional)
        val etStart = view.findViewById<TextView>(R.id.etIntro_start)
        val etEnd = view.findViewById<TextView>(R.id.etIntro_end)
        if (school != null) {
            // The delete control is hidden whether or not a school was passed in, so this section
            // offers no delete.
            tvDelete.visibility = View.GONE
            tvSchool?.setText(school?.school)
            tvEducation?.setText(school?.education)
            tvProfessional?.setText(school?.professional)
            etStart.text = school?.start_time
            etEnd.text = school?.end_time
        } else {
            // The empty TeacherEdit gives showTime and save a target to write into.
            school = TeacherEdit("", "", "", "", "")
            tvDelete.visibility = View.GONE
        }
        etStart.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Mode 1 writes school.start_time and mode 2 writes school.end_time. Both views
                // are passed, and the mode picks which one is updated.
                showTime(context, viewGroup, 1, etStart, etEnd)
            }
        })
        etEnd.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showTime(context, viewGroup, 2, etStart, etEnd)
            }
        })
    }

    /**
     * Reuses the education layout for an experience entry. It hides the school, education,
     * professional and grade views and shows type, subject and content, each of which writes into
     * ex through its own dialog or watcher.
     */
    override fun showEx(context: FragmentActivity, viewGroup: ViewGroup) {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_data_intro_item, viewGroup, false)
        viewGroup.addView(view)
        val tvDelete = view.findViewById<TextView>(R.id.tvIntro_delete)
        val etContent = view.findViewById<TextView>(R.id.etIntro_content)
        view.findViewById<EditText>(R.id.etIntro_school).visibility = View.GONE
        view.findViewById<EditText>(R.id.etIntro_education).visibility = View.GONE
        view.findViewById<EditText>(R.id.etIntro_professional).visibility = View.GONE
        val etSubject = view.findViewById<TextView>(R.id.tvIntro_subject)
        view.findViewById<TextView>(R.id.tvIntro_grade).visibility = View.GONE
        view.findViewById<ImageView>(R.id.ivIntro_professional).visibility = View.GONE
        view.findViewById<View>(R.id.vIntro_line3).visibility = View.GONE
        val etType = view.findViewById<TextView>(R.id.etIntro_type)
        val etStart = view.findViewById<TextView>(R.id.etIntro_start)
        val etEnd = view.findViewById<TextView>(R.id.etIntro_end)
        etType.visibility = View.VISIBLE
        etSubject.visibility = View.VISIBLE
        etContent.visibility = View.VISIBLE
        if (ex != null) {
            // Delete is offered only when an existing experience was passed in. A new entry hides
            // it.
            tvDelete.visibility = View.VISIBLE
            etType.text = ex?.type
            etContent.text = ex?.content
            etStart.text = ex?.start_time
            etEnd.text = ex?.end_time
            val builder = StringBuilder()
            // Same slash join as in showBasic, with "/" only between subjects.
            for (i in ex!!.subject!!.indices) {
                if (builder.isNotEmpty()) {
                    builder.append("/")
                }
                builder.append(ex!!.subject!![i])
            }
            etSubject.text = builder.toString()
        } else {
            ex = TeacherEdit("", "", "", "", "")
            tvDelete.visibility = View.GONE
        }
        etContent.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Keeps ex.content in step with the field, which is what save's length check
                // reads.
                ex?.content = s.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        etStart.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Modes 3 and 4 write ex.start_time and ex.end_time.
                showTime(context, viewGroup, 3, etStart, etEnd)
            }
        })
        etEnd.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showTime(context, viewGroup, 4, etStart, etEnd)
            }
        })
        etType.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showType(context, viewGroup, etType)
            }
        })
        // One flag per subject name below. Both arrays must stay the same length because
        // showSubject indexes them together. The flags start unticked even when ex already has
        // subjects, and because the same array is reused, ticks persist between openings of the
        // subject dialog within this screen.
        val check = BooleanArray(12)
        for (i in 0 until 12) {
            check[i] = false
        }
        val subjectNames = arrayOf("数学", "英语", "语文", "物理", "化学", "生物",
                "政治", "历史", "地理", "奥数", "科学", "不限")
        // Copied into a CharSequence array because setMultiChoiceItems takes one.
        val subjects = Array<CharSequence>(subjectNames.size) { "" }
        for (i in subjects.indices) {
            subjects[i] = subjectNames[i]
        }
        etSubject.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showSubject(context, etSubject, check, subjects)
            }
        })
        tvDelete.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // An id of "0" returns a deletion result at once, with no network call. Any other
                // id goes through delete(), which closes the view only after the server replies
                // with ret "1".
                if (ex?.id.equals("0")) {
                    val intent = Intent()
                    intent.putExtra("delete", true)
                    intent.putExtra("ex", ex)
                    context.setResult(AppCompatActivity.RESULT_OK, intent)
                    getView()?.close()
                } else {
                    delete(ex?.id!!, context)
                }
            }
        })
    }

    /**
     * Shows the stored location as "province-city" and offers two ways to pick an area. The
     * current-location button returns immediately, while the province and city spinners fill once
     * the XML has been parsed off the main thread and update area as the user picks.
     */
    override fun showArea(context: FragmentActivity, viewGroup: ViewGroup) {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_data_area, viewGroup, false)
        viewGroup.addView(view)
        val tvCurrent = view.findViewById<TextView>(R.id.tvArea_current)
        val tvNow = view.findViewById<TextView>(R.id.tvArea_now)
        val spArea1 = view.findViewById<Spinner>(R.id.spArea_1)
        val spArea2 = view.findViewById<Spinner>(R.id.spArea_2)
        // Each stored address value is passed through removeLastWord. An empty stored value yields
        // whatever removeLastWord returns for "".
        val area = arrayOf(removeLastWord(SPUtil.get(context, "Address_AdminArea", "")),
                removeLastWord(SPUtil.get(context, "Address_Locality", "")))
        val areaStr = String.format("%s-%s", *area)
        tvNow.text = areaStr
        tvCurrent.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent()
                // The result list is created or cleared in place, so it always ends with exactly
                // two entries: the stored province first, then the locality.
                if (this@TeacherEditPresenter.area == null || this@TeacherEditPresenter.area!!.isEmpty()) {
                    this@TeacherEditPresenter.area = ArrayList()
                } else {
                    this@TeacherEditPresenter.area?.clear()
                }
                this@TeacherEditPresenter.area?.add(removeLastWord(SPUtil.get(context, "Address_AdminArea", "")))
                this@TeacherEditPresenter.area?.add(removeLastWord(SPUtil.get(context, "Address_Locality", "")))
                intent.putStringArrayListExtra("area", this@TeacherEditPresenter.area)
                context.setResult(AppCompatActivity.RESULT_OK, intent)
                getView()?.close()
            }
        })
        // Shared with AreaObserver, which writes the selected province at index 0 and the selected
        // city at index 1.
        val selected = arrayOf("", "")
        // Parses on a new thread and emits a single dummy item, so that onNext runs on the main
        // thread only after the maps are filled. getAreaInfo catches its own errors, so onNext
        // still runs after a failed parse and must handle a null mProvinceData.
        Observable.create<String> {
            getAreaInfo(context)
            it.onNext("")
            it.onComplete()
        }.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(AreaObserver(
                this, context, spArea1, spArea2, selected))
    }

    /**
     * Must be called before setIntent and start, since both branch on this value.
     */
    override fun setType(type: Int) {
        this.type = type
    }

    /**
     * Reads only the extra for the current type. A missing extra leaves the field null, and the
     * show method then creates an empty model.
     */
    override fun setIntent(intent: Intent) {
        when (type) {
            TYPE_BASIC -> basic = intent.getParcelableExtra("basic")
            TYPE_INTRO -> intro = intent.getStringExtra("intro")
            TYPE_SCHOOL -> school = intent.getParcelableExtra("school")
            TYPE_EX -> ex = intent.getParcelableExtra("ex")
            TYPE_AREA -> area = intent.getStringArrayListExtra("area")
        }
    }

    /**
     * 修改性别弹窗
     */
    private fun showChoice(activity: Context, title: String, id: Int, code: Int) {
        // Single-choice dialog. index[0] holds the last tapped row through UserListener and starts
        // at 0, matching the preselected row 0, so pressing OK without tapping stores the first
        // item. Cancel leaves basic unchanged.
        val dialog = AlertDialog.Builder(activity)
        dialog.setTitle(title)
        val items = activity.resources.getTextArray(id)
        val index = intArrayOf(0)
        dialog.setNegativeButton(R.string.cancel, null)
        dialog.setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                when (code) {
                    // Code 1 is the only handled code. It writes the chosen text to both the
                    // TextView and basic.sex, keeping the view and model in step.
                    1 -> {
                        tvSex?.text = items[index[0]].toString()
                        basic?.sex = items[index[0]].toString()
                    }
                }
            }
        })
        dialog.setSingleChoiceItems(items, 0, UserListener(index))
        dialog.show()
    }

    /**
     * 修改科目/年级弹窗
     */
    private fun showMultiChoice(activity: Context, title: String, id: Int, code: Int) {
        // Multi-choice dialog whose flags start all unticked on every opening. MultiListener
        // records each toggle, and OK collects the ticked items in resource order. For example,
        // ticking rows 2 and then 0 gives "item0/item2" and a two-item list. Ticking nothing
        // stores an empty list and blank text. Cancel changes nothing.
        val items: Array<CharSequence>
        val dialog = AlertDialog.Builder(activity)
        dialog.setTitle(title)
        items = activity.resources.getTextArray(id)
        val checked = BooleanArray(items.size)
        for (j in checked.indices) {
            checked[j] = false
        }
        dialog.setNegativeButton(R.string.cancel, null)
        dialog.setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                when (code) {
                    1 -> {
                        val builder = StringBuilder()
                        val list = ArrayList<String>()
                        for (i in checked.indices) {
                            if (checked[i]) {
                                if (builder.isNotEmpty()) {
                                    builder.append("/")
                                }
                                builder.append(items[i])
                                list.add(items[i].toString())
                            }
                        }
                        basic?.subject = list
                        tvSubject?.text = builder.toString()
                    }
                    3 -> {
                        val builder = StringBuilder()
                        val list = ArrayList<String>()
                        for (i in checked.indices) {
                            if (checked[i]) {
                                if (builder.isNotEmpty()) {
                                    builder.append("/")
                                }
                                builder.append(items[i])
                                list.add(items[i].toString())
                            }
                        }
                        basic?.grade = list
                        tvGrade?.text = builder.toString()
                    }
                }
            }
        })
        dialog.setMultiChoiceItems(items, checked, MultiListener(checked))
        dialog.show()
    }

    /**
     * Two linked spinners: the first lists each DemandGrade's grade and the second lists that
     * group's children. list must not be empty, since the second spinner starts with list[0]'s
     * children.
     */
    private fun showTwoSpinner(activity: Context, layout: ViewGroup?,
                               title: String, list: ArrayList<DemandGrade>, code: Int) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
        val view = LayoutInflater.from(activity).inflate(R.layout.layout_two_spinner, layout, false)
        builder.setView(view)
        val sp1 = view.findViewById<Spinner>(R.id.spLayout_1)
        val sp2 = view.findViewById<Spinner>(R.id.spLayout_2)
        val variables = arrayOf("", "")
        val strList = ArrayList<String>()
        // 两个监听共用，切换第一级后第二级读取新的列表
        val grades = Ref.ObjectRef<ArrayList<String>>()
        // grades.element is replaced by TwoFirstListener on every first-level change, so
        // TwoSecondListener always indexes the child list currently shown.
        grades.element = list[0].grades
        val child = ArrayAdapter<String>(activity, R.layout.spinner_item_select, grades.element!!)
        for (v in list) {
            strList.add(v.grade!!)
        }
        val national = ArrayAdapter(activity, R.layout.spinner_item_select, strList)
        national.setDropDownViewResource(R.layout.spinner_item_drop)
        sp1.adapter = national
        child.setDropDownViewResource(R.layout.spinner_item_drop)
        sp2.adapter = child
        sp1.onItemSelectedListener = TwoFirstListener(variables, strList, grades, list, child, activity, sp2)
        sp2.onItemSelectedListener = TwoSecondListener(variables, grades)
        builder.setNegativeButton(R.string.cancel, null)
        builder.setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                when (code) {
                    1 -> if (variables[0].isNotEmpty()) {
                    }
                    2 -> if (variables[0].isNotEmpty()) {
                        // Code 2 joins the two choices with a space, for example "初中" and "初二"
                        // give "初中 初二", and stores the result in ex.professional. Nothing is
                        // stored until a first-level item has been selected.
                        ex?.professional = variables[0] + " " + variables[1]
                        tvGrade2?.text = ex?.professional
                    }
                }
            }
        })
        builder.show()
    }

    /**
     * Multi-choice subject dialog for the experience section. check is owned by showEx and updated
     * by SubListener, so ticks survive across openings. On confirm, ex.subject and the TextView
     * are rebuilt from all ticked rows in item order.
     */
    private fun showSubject(activity: FragmentActivity, v: TextView, check: BooleanArray,
                            items: Array<CharSequence>) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("选择科目(多选)")
        builder.setMultiChoiceItems(items, check, SubListener(check))
        builder.setPositiveButton(R.string.confirm, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                val subjects = ArrayList<String>()
                val subjectBuilder = StringBuilder()
                for (i in check.indices) {
                    if (check[i]) {
                        if (subjectBuilder.isNotEmpty()) {
                            subjectBuilder.append("/")
                        }
                        subjectBuilder.append(items[i])
                        subjects.add(items[i].toString())
                    }
                }
                ex?.subject = subjects
                v.text = subjectBuilder.toString()
            }
        })
        builder.setNegativeButton(R.string.cancel, null)
        builder.show()
    }

    /**
     * Bottom-sheet year/month picker. mode chooses the target: 1 and 2 are the school start and
     * end times, 3 and 4 are the experience start and end times. Only the confirm button writes
     * anything, and it dismisses the sheet afterwards.
     */
    fun showTime(activity: FragmentActivity, group: ViewGroup?, mode: Int,
                 tvStart: TextView, tvEnd: TextView) {
        val dialog = BottomSheetDialog(activity)
        val view = LayoutInflater.from(activity).inflate(R.layout.view_time, group, false)
        dialog.setContentView(view)
        val wheelYear = view.findViewById<WheelView>(R.id.wheel_year)
        val wheelMonth = view.findViewById<WheelView>(R.id.wheel_month)
        val tvCancel = view.findViewById<TextView>(R.id.tvTime_cancel)
        val tvConfirm = view.findViewById<TextView>(R.id.tvTime_confirm)
        // The year list begins with "至今", followed by the years, and the month list runs from 12
        // down to 1. The defaults must be values present in these lists.
        wheelYear.setData(getYearData())
        wheelYear.setDefault("2019")
        wheelMonth.setData(getMonthData())
        wheelMonth.setDefault("6")
        tvCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
            }
        })
        tvConfirm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                when (mode) {
                    1 -> {
                        // "至今" is stored differently for start and end. As a start it becomes the
                        // current year alone, without a month, while as an end it is kept as the
                        // literal "至今". Any other year is stored as "year-MM", so year Y with
                        // month 3 gives "Y-03".
                        if (wheelYear.selectedText == "至今") {
                            school?.start_time = Calendar.getInstance().get(Calendar.YEAR).toString()
                        } else {
                            school?.start_time = "${wheelYear.selectedText}-${add0(wheelMonth.selectedText.toInt())}"
                        }
                        tvStart.text = school?.start_time
                    }
                    2 -> {
                        if (wheelYear.selectedText == "至今") {
                            school?.end_time = "至今"
                        } else {
                            school?.end_time = "${wheelYear.selectedText}-${add0(wheelMonth.selectedText.toInt())}"
                        }
                        tvEnd.text = school?.end_time
                    }
                    3 -> {
                        if (wheelYear.selectedText == "至今") {
                            ex?.start_time = Calendar.getInstance().get(Calendar.YEAR).toString()
                        } else {
                            ex?.start_time = "${wheelYear.selectedText}-${add0(wheelMonth.selectedText.toInt())}"
                        }
                        tvStart.text = ex?.start_time
                    }
                    4 -> {
                        if (wheelYear.selectedText == "至今") {
                            ex?.end_time = "至今"
                        } else {
                            ex?.end_time = "${wheelYear.selectedText}-${add0(wheelMonth.selectedText.toInt())}"
                        }
                        tvEnd.text = ex?.end_time
                    }
                }
                dialog.dismiss()
            }
        })
        dialog.show()
    }

    /**
     * Centered, wrap-content dialog with a wheel of four teaching types, preselected by index 1.
     * Confirm copies the selected text into ex.type and into the TextView.
     */
    private fun showType(activity: FragmentActivity, layout: ViewGroup?, v: TextView) {
        val dialog = Dialog(activity)
        val view = LayoutInflater.from(activity).inflate(R.layout.view_type, layout, false)
        dialog.setContentView(view)
        val window = dialog.window
        val params = window?.attributes
        params?.width = WindowManager.LayoutParams.WRAP_CONTENT
        params?.height = WindowManager.LayoutParams.WRAP_CONTENT
        window?.setGravity(Gravity.CENTER)
        window?.attributes = params
        val btnCancel = view.findViewById<Button>(R.id.btnType_cancel)
        val btnConfirm = view.findViewById<Button>(R.id.btnType_confirm)
        val types = view.findViewById<WheelView>(R.id.wheel_type)
        types.setData(arrayListOf("执教小学", "执教初中", "执教高中", "教育机构"))
        types.setDefault(1)
        btnCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(button: View?) {
                dialog.dismiss()
            }
        })
        btnConfirm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(button: View?) {
                ex?.type = types.selectedText
                v.text = ex?.type
                dialog.dismiss()
            }
        })
        dialog.show()
    }

    /**
     * "至今" comes first, then the years from the current calendar year down to 1951 inclusive, so
     * the list holds currentYear - 1951 + 2 entries.
     */
    private fun getYearData(): ArrayList<String> {
        val list = ArrayList<String>()
        list.add("至今")
        for (i in Calendar.getInstance().get(Calendar.YEAR) downTo 1951) {
            list.add(i.toString())
        }
        return list
    }

    /**
     * Months in descending order, 12 entries, all numeric so showTime's toInt on them succeeds.
     */
    private fun getMonthData(): ArrayList<String> {
        val list = ArrayList<String>()
        for (i in 12 downTo 1) {
            list.add(i.toString())
        }
        return list
    }

    /**
     * Pads values below 10 with one leading zero: 3 gives "03" and 11 stays "11".
     */
    private fun add0(i: Int): String {
        val builder = StringBuilder()
        builder.append(i.toString())
        if (i < 10) {
            return "0$builder"
        }
        return builder.toString()
    }

    /**
     * SAX-parses the bundled province XML into nested province/city/district models, then flattens
     * them into mProvinceData and the three lookup maps. It runs on a background thread. Any
     * Throwable is caught and printed, which can leave mProvinceData null or the maps only partly
     * filled.
     */
    private fun getAreaInfo(context: Context) {
        val asset = context.assets
        try {
            val input = asset.open("province_data.xml")
            // 创建一个解析xml的工厂对象
            val spf = SAXParserFactory.newInstance()
            // 解析xml
            val parser = spf.newSAXParser()
            val handler = XmlParserHandler()
            parser.parse(input, handler)
            input.close()
            // 获取解析出来的数据
            val provinceList = handler.dataList
            // mProvinceData is replaced on each call. The maps are not cleared, but the same keys
            // are simply overwritten.
            mProvinceData = ArrayList()
            for (i in provinceList.indices) {
                mProvinceData!!.add(provinceList[i].name)
                val cityList = provinceList[i].cityList
                val cityNames = Array(cityList.size) { "" }
                for (j in cityList.indices) {
                    cityNames[j] = cityList[j].name
                    val districtList = cityList[j].districtList
                    val districtNameArray = Array(districtList.size) { "" }
                    val districtArray = Array(districtList.size) { DistrictModel() }
                    for (k in districtList.indices) {
                        val districtModel = DistrictModel(districtList[k].name, districtList[k].zipcode)
                        mZipCodeDataMap[districtList[k].name] = districtList[k].zipcode
                        districtArray[k] = districtModel
                        districtNameArray[k] = districtModel.name
                    }
                    // Keyed by city name only, so cities with the same name in different provinces
                    // share one entry.
                    mDistrictDatasMap[cityNames[j]] = districtNameArray
                }
                // Keyed by province name, which is the same string that AreaObserver takes from
                // mProvinceData to look up cities.
                mCitesDataMap[provinceList[i].name] = cityNames
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * The key must be a city present in mDistrictDatasMap. The district names are copied into a
     * new list so the caller can modify it without touching the map's array.
     */
    private fun getDistrict(key: String): ArrayList<String> {
        val strings = mDistrictDatasMap[key]
        val list = ArrayList<String>()
        Collections.addAll(list, *strings!!)
        return list
    }

    /**
     * Asks the server to delete experience eId for the stored user. It reports success to the
     * caller only when the reply's ret is "1", and shows a toast on any other reply, a JSON error
     * or a stream error.
     */
    private fun delete(eId: String, activity: FragmentActivity) {
        val id = SPUtil.get(activity, "user_id", "")
        // The signature hashes eId, then the user id, then a fixed suffix, in that order. Changing
        // the order or either value changes the hash.
        val sign = MD5.stringToMD5(eId + id + "SIGN_SALT_PLACEHOLDER")
        val map = mutableMapOf("id" to id, "eId" to eId, "type" to "2", "action" to "DelExpInfo", "sign" to sign)
        HttpRetrofit.getStringRetrofit().create(HttpService::class.java)
                .getDatas("GetInfo", map)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Subscriber<String> {
                    private var subscription: Subscription? = null
                    override fun onComplete() {

                    }

                    override fun onSubscribe(s: Subscription?) {
                        // Under reactive-streams rules nothing is delivered until demand is
                        // requested. This asks for up to 10 items, but the subscription is
                        // cancelled after the first.
                        s?.request(10)
                        subscription = s
                    }

                    override fun onNext(t: String?) {
                        try {
                            val json = JSONObject(t)
                            // Only ret equal to "1" counts as success. A missing "ret" key throws
                            // JSONException, which is handled as a failure below.
                            if (json.getString("ret") == "1") {
                                val intent = Intent()
                                intent.putExtra("delete", true)
                                intent.putExtra("ex", ex)
                                activity.setResult(AppCompatActivity.RESULT_OK, intent)
                                getView()?.close()
                            } else showToast(activity, "删除失败")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            showToast(activity, "删除失败")
                        } catch (e: NullPointerException) {
                            e.printStackTrace()
                        }
                        // Cancelled after the first response, so any later emission is ignored.
                        subscription?.cancel()
                    }

                    override fun onError(t: Throwable?) {
                        showToast(activity, "删除失败")
                    }
                })
    }

    /**
     * Gives the show methods access to the presenter's view where a local val named view shadows
     * it.
     */
    fun getView(): TeacherEditContract.View? {
        return view
    }

    /**
     * Stores the tapped row in a one-element array that the OK handler in showChoice reads later.
     */
    inner class UserListener(var index: IntArray) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            index[0] = which
        }
    }

    /**
     * Mirrors each toggle into the array that the OK handler in showMultiChoice reads. The array
     * is also the dialog's initial state.
     */
    inner class MultiListener(var checked: BooleanArray) : DialogInterface.OnMultiChoiceClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int, isChecked: Boolean) {
            checked[which] = isChecked
        }
    }

    /**
     * On a first-level pick, records the group name and swaps the shared child list and sp2's
     * adapter. This is why TwoSecondListener must read grades.element instead of holding its own
     * copy of the list.
     */
    inner class TwoFirstListener(var variables: Array<String>, var strList: ArrayList<String>,
                                 var grades: Ref.ObjectRef<ArrayList<String>>, private var list: ArrayList<DemandGrade>,
                                 private var child: ArrayAdapter<String>, private var activity: Context,
                                 private var sp2: Spinner) : AdapterView.OnItemSelectedListener {
        override fun onNothingSelected(parent: AdapterView<*>?) {

        }

        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            variables[0] = strList[position]
            grades.element = list[position].grades!!
            // A fresh adapter is built on every change, so sp2 shows the new group's children.
            child = ArrayAdapter(activity, R.layout.spinner_item_select, grades.element)
            child.setDropDownViewResource(R.layout.spinner_item_drop)
            sp2.adapter = child
        }
    }

    inner class TwoSecondListener(var variables: Array<String>, var grades: Ref.ObjectRef<ArrayList<String>>) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // position indexes the child list currently in sp2, which TwoFirstListener keeps in
            // step with grades.element.
            variables[1] = grades.element[position]
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {

        }
    }

    /**
     * Same toggle-recording role as MultiListener, but for showSubject. The array it writes is the
     * one showEx keeps alive between openings.
     */
    inner class SubListener(var check: BooleanArray) : DialogInterface.OnMultiChoiceClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int, isChecked: Boolean) {
            check[which] = isChecked
        }
    }

    /**
     * 省市数据解析完成后填充两个下拉框
     */
    private class AreaObserver(private val presenter: TeacherEditPresenter, private val activity: FragmentActivity,
                               private val spProvince: Spinner, private val spCity: Spinner,
                               private val selected: Array<String>) : Observer<String> {
        // An area passed in is kept through the spinners' own first selection, until a city is picked.
        private var keep = presenter.area != null

        override fun onSubscribe(d: Disposable) {

        }

        /**
         * Returns without filling the spinners when the parse left no province list. The province
         * listener rebuilds the city spinner on every province change, and the city listener
         * writes the pair into presenter.area.
         */
        override fun onNext(t: String) {
            val provinces = presenter.mProvinceData ?: return
            val provinceAdapter = ArrayAdapter(activity, R.layout.spinner_item_select, provinces)
            provinceAdapter.setDropDownViewResource(R.layout.spinner_item_drop)
            spProvince.adapter = provinceAdapter
            spProvince.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    selected[0] = provinces[position]
                    val cities = ArrayList<String>()
                    // A province with no entry in the map gives an empty city spinner instead of
                    // failing.
                    presenter.mCitesDataMap[selected[0]]?.let { cities.addAll(it) }
                    val cityAdapter = ArrayAdapter(activity, R.layout.spinner_item_select, cities)
                    cityAdapter.setDropDownViewResource(R.layout.spinner_item_drop)
                    spCity.adapter = cityAdapter
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }
            spCity.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    selected[1] = spCity.getItemAtPosition(position).toString()
                    // When an area came in, the first city selection fired after the adapters are
                    // set only clears keep, and every later one replaces area. With no incoming
                    // area, even that first automatic selection stores the first province and its
                    // first city.
                    if (keep) keep = false else presenter.area = arrayListOf(selected[0], selected[1])
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }
        }

        override fun onError(e: Throwable) {

        }

        override fun onComplete() {

        }
    }
}
