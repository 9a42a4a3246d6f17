/*
 * Builds drop-down PopupWindows that let the user pick a subject, a school, a grade or a set of
 * screening filters, and reports each pick to one OnScreenListener. Each show method builds its
 * window on the first call, keeps it in a field and reuses it afterwards, so the selection held by
 * its adapters and captured locals carries over between openings. Tapping the selected item clears
 * it and reports an empty string, tapping another item selects it, and the window then closes,
 * which makes the dismiss handler call down(). The class also keeps province, city, district and
 * postal-code tables that getAreaInfo fills from an XML asset and the get methods read.
 */
package com.vellatra.teacher.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayoutManager
import com.vellatra.teacher.R
import com.vellatra.teacher.adapter.SubjectsAdapter
import com.vellatra.teacher.adapter.Text2Adapter
import com.vellatra.teacher.adapter.TextAdapter
import com.vellatra.teacher.utils.adapter.MultiItemTypeAdapter
import com.vellatra.teacher.utils.city.DistrictModel
import com.vellatra.teacher.utils.city.XmlParserHandler
import javax.xml.parsers.SAXParserFactory

/**
 * context is used to inflate the popup layouts, read the string arrays and drawables, and open the
 * area asset.
 */
class SimpleWindows(val context: Context) {

    private var areaIndex = -1
    /**
     * Filled from the subject string array the first time showSubject builds its window, and null
     * until then.
     */
    private var subjects: ArrayList<String>? = null
    /**
     * Position of the selected subject, or -1 for none. It is handed to the adapter when the
     * window is built, and each tap is compared against it to decide between selecting and
     * clearing.
     */
    private var subjectIndex = -1
    /**
     * Same role as subjectIndex, but for the school picker. A value of -1 means nothing is
     * selected.
     */
    private var schoolIndex = -1

    /**
     * Each window is created lazily by its show method and then kept, so its contents and adapters
     * are built only once per SimpleWindows instance.
     */
    private var subjectWindows: PopupWindow? = null
    private var schoolWindows: PopupWindow? = null
    private var screenWindows: PopupWindow? = null
    private var classWindows: PopupWindow? = null
    /**
     * Every callback site checks this for null, so the windows still work without a listener and
     * simply report nothing.
     */
    private var onScreenListener: OnScreenListener? = null
    fun setOnScreenListener(onScreenListener: OnScreenListener) {
        this.onScreenListener = onScreenListener
    }

    /**
     * Only onSelect must be implemented. In this class, reset fires from the filter window's reset
     * view and down fires whenever any of the four windows is dismissed.
     */
    abstract class OnScreenListener {
        // label：1、科目 2、学校 3、小学年级 4、初中年级 5、高中年级 6、筛选第一栏 7、性别 8、筛选第三栏
        abstract fun onSelect(text: String, label: Int)

        /**
         * Called after the filter window's reset view has cleared all three rows, instead of one
         * onSelect per row.
         */
        open fun reset() {}
        open fun onScreenText(list: List<String>) {}
        /**
         * Called from every window's dismiss listener. That covers a pick, an outside touch or the
         * confirm view, so it follows every selection.
         */
        open fun down() {}
    }


    /**
     * Shows the subject picker below v and builds it on the first call. The picker is a grid of
     * the subject string array, with subjectIndex marked as selected. v is also the inflation
     * parent, but with attachToRoot false the content is not added to it.
     */
    fun showSubject(v: ViewGroup) {
        if (subjectWindows == null) {
            subjectWindows = PopupWindow()
            val contentView =
                LayoutInflater.from(context).inflate(R.layout.layout_list, v, false)
            subjectWindows?.contentView = contentView
            subjectWindows?.width = ViewGroup.LayoutParams.MATCH_PARENT
            subjectWindows?.height = ViewGroup.LayoutParams.WRAP_CONTENT
            subjectWindows?.isFocusable = true
            subjectWindows?.isOutsideTouchable = true
            val rvLayout = contentView.findViewById<RecyclerView>(R.id.rvLayout_list)
            // Six items per row, so a 13-item subject array would lay out as two full rows plus a
            // third row holding one item.
            rvLayout.layoutManager = GridLayoutManager(context, 6)
            val arr = context.resources.getStringArray(R.array.subject)
            subjects = ArrayList()
            subjects?.addAll(arr)
            val adapter =
                SubjectsAdapter(context, R.layout.layout_main_subjects_item, subjects!!, subjectIndex)
            rvLayout.adapter = adapter
            adapter.setOnItemClickListener(object :
                MultiItemTypeAdapter.OnItemClickListener<String> {
                override fun onItemClick(
                    view: View,
                    holder: RecyclerView.ViewHolder,
                    o: String,
                    position: Int
                ) {
                    // For example, with subjectIndex 2, tapping position 2 reports ("", 1) and
                    // resets the index to -1, while tapping position 4 reports that item's text
                    // with label 1 and stores 4.
                    if (subjectIndex == position) {
                        if (onScreenListener != null) onScreenListener?.onSelect("", 1)
                        // isSelect is the adapter's highlighted position. notifyDataSetChanged
                        // below rebinds every row, so the old highlight is removed as well as the
                        // new one drawn.
                        adapter.isSelect = -1
                        subjectIndex = -1
                    } else {
                        if (onScreenListener != null) onScreenListener?.onSelect(o, 1)
                        adapter.isSelect = position
                        subjectIndex = position
                    }
                    adapter.notifyDataSetChanged()
                    // Dismissing runs the dismiss listener, so the listener receives onSelect
                    // first and then down().
                    subjectWindows?.dismiss()
                }

                override fun onItemLongClick(
                    view: View,
                    holder: RecyclerView.ViewHolder,
                    o: String,
                    position: Int
                ): Boolean {
                    // Returning false leaves long presses unconsumed, so they have no effect here.
                    return false
                }
            })
            // Context.getDrawable(int) exists only from API 21, so older devices fall back to the
            // Resources call. Both load the same shape.
            val background: Drawable?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                background = context.getDrawable(R.drawable.shape_popupwindow)
            } else {
                background = context.resources.getDrawable(R.drawable.shape_popupwindow)
            }
            subjectWindows?.setBackgroundDrawable(background)
            // Registered once when the window is built. It fires for every later dismissal of this
            // cached window.
            subjectWindows?.setOnDismissListener {
                if (onScreenListener != null) onScreenListener?.down()
            }
        }
        // Runs on every call, so reopening shows the existing window with its last highlight
        // rather than rebuilding it.
        subjectWindows?.showAsDropDown(v)
    }

    /**
     * Only stores the value.
     */
    fun setAreaIndex(index: Int) {
        areaIndex = index
    }

    /**
     * The value reaches the adapter only through its constructor, when showSubject first builds
     * the window. Afterwards it only changes which tap counts as a clear, not what is highlighted.
     */
    fun setSubjectIndex(index: Int) {
        subjectIndex = index
    }

    /**
     * Like setSubjectIndex: it affects the highlight only if called before showSchool first builds
     * its window.
     */
    fun setSchoolIndex(index: Int) {
        schoolIndex = index
    }

    /**
     * Same select-or-clear flow as showSubject, but the list is the school string array in four
     * columns with TextAdapter, and picks are reported with label 2.
     */
    fun showSchool(v: ViewGroup) {
        if (schoolWindows == null) {
            schoolWindows = PopupWindow()
            val contentView =
                LayoutInflater.from(context).inflate(R.layout.layout_list, v, false)
            schoolWindows?.contentView = contentView
            schoolWindows?.width = ViewGroup.LayoutParams.MATCH_PARENT
            schoolWindows?.height = ViewGroup.LayoutParams.WRAP_CONTENT
            schoolWindows?.isFocusable = true
            schoolWindows?.isOutsideTouchable = true
            val rvLayout = contentView.findViewById<RecyclerView>(R.id.rvLayout_list)
            rvLayout.layoutManager = GridLayoutManager(context, 4)
            val arr = context.resources.getStringArray(R.array.school)
            val list = ArrayList<String>()
            list.addAll(arr)
            val adapter = TextAdapter(context, R.layout.layout_text, list, schoolIndex)
            rvLayout.adapter = adapter
            adapter.setOnItemClickListener(object :
                MultiItemTypeAdapter.OnItemClickListener<String> {
                override fun onItemClick(
                    view: View,
                    holder: RecyclerView.ViewHolder,
                    o: String,
                    position: Int
                ) {
                    // For example, with schoolIndex -1, tapping position 1 reports that school
                    // with label 2 and stores 1. Tapping position 1 again reports ("", 2) and
                    // restores -1.
                    if (schoolIndex == position) {
                        if (onScreenListener != null) onScreenListener?.onSelect("", 2)
                        adapter.isSelect = -1
                        schoolIndex = -1
                    } else {
                        if (onScreenListener != null) onScreenListener?.onSelect(o, 2)
                        adapter.isSelect = position
                        schoolIndex = position
                    }
                    adapter.notifyDataSetChanged()
                    schoolWindows?.dismiss()
                }

                override fun onItemLongClick(
                    view: View,
                    holder: RecyclerView.ViewHolder,
                    o: String,
                    position: Int
                ): Boolean {
                    return false
                }
            })
            val background: Drawable?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                background = context.getDrawable(R.drawable.shape_popupwindow)
            } else {
                background = context.resources.getDrawable(R.drawable.shape_popupwindow)
            }
            schoolWindows?.setBackgroundDrawable(background)
            schoolWindows?.setOnDismissListener {
                if (onScreenListener != null) onScreenListener?.down()
            }
        }
        schoolWindows?.showAsDropDown(v)
    }

    /**
     * Shows three rows of grades: primary years one to six, then junior and senior years one to
     * three. Only one grade across all three rows can be selected at a time, and the row is
     * reported as label 3, 4 or 5.
     */
    fun showClass(v: ViewGroup) {
        if (classWindows == null) {
            classWindows = PopupWindow()
            val contentView =
                LayoutInflater.from(context).inflate(R.layout.layout_screen, v, false)
            classWindows?.contentView = contentView
            classWindows?.width = ViewGroup.LayoutParams.MATCH_PARENT
            classWindows?.height = ViewGroup.LayoutParams.WRAP_CONTENT
            classWindows?.isFocusable = true
            classWindows?.isOutsideTouchable = true
            val rvOne = contentView.findViewById<RecyclerView>(R.id.rvLayout_one)
            val rvTwo = contentView.findViewById<RecyclerView>(R.id.rvLayout_two)
            val rvThree = contentView.findViewById<RecyclerView>(R.id.rvLayout_three)
            // FlexboxLayoutManager wraps the chips onto new lines as width runs out, instead of
            // using a fixed column count.
            rvOne.layoutManager = FlexboxLayoutManager(context)
            rvTwo.layoutManager = FlexboxLayoutManager(context)
            rvThree.layoutManager = FlexboxLayoutManager(context)
            val oneList = ArrayList<String>()
            oneList.add("一年级")
            oneList.add("二年级")
            oneList.add("三年级")
            oneList.add("四年级")
            oneList.add("五年级")
            oneList.add("六年级")
            val twoList = ArrayList<String>()
            twoList.add("初一")
            twoList.add("初二")
            twoList.add("初三")
            val threeList = ArrayList<String>()
            threeList.add("高一")
            threeList.add("高二")
            threeList.add("高三")
            // These locals are captured by the click listeners below, so they live as long as the
            // cached window. Each tap compares against them, and the adapters only receive their
            // starting value of -1.
            var oneIndex = -1
            var twoIndex = -1
            var threeIndex = -1
            val oneAdapter = Text2Adapter(context, R.layout.layout_popup_text, oneList, oneIndex)
            rvOne.adapter = oneAdapter
            val twoAdapter = Text2Adapter(context, R.layout.layout_popup_text, twoList, twoIndex)
            rvTwo.adapter = twoAdapter
            val threeAdapter = Text2Adapter(context, R.layout.layout_popup_text, threeList, threeIndex)
            rvThree.adapter = threeAdapter
            oneAdapter.setOnItemClickListener(object :
                MultiItemTypeAdapter.OnItemClickListener<String> {
                override fun onItemClick(
                    view: View,
                    holder: RecyclerView.ViewHolder,
                    o: String,
                    position: Int
                ) {
                    // A pick in any row clears the other two rows. For example, with oneIndex 2,
                    // tapping twoAdapter position 0 reports the first junior year with label 4 and
                    // leaves oneIndex -1 and twoIndex 0.
                    if (oneIndex == position) {
                        if (onScreenListener != null) onScreenListener?.onSelect("", 3)
                        oneAdapter.isSelect = -1
                        twoAdapter.isSelect = -1
                        threeAdapter.isSelect = -1
                    } else {
                        if (onScreenListener != null) onScreenListener?.onSelect(o, 3)
                        oneAdapter.isSelect = position
                        twoAdapter.isSelect = -1
                        threeAdapter.isSelect = -1
                    }
                    // Uses the old oneIndex, so it agrees with the branch above: the same position
                    // gives -1 and any other position is stored.
                    oneIndex = if (oneIndex == position) -1 else position
                    twoIndex = -1
                    threeIndex = -1
                    // All three adapters are refreshed because the row that lost its highlight may
                    // be any of them.
                    oneAdapter.notifyDataSetChanged()
                    twoAdapter.notifyDataSetChanged()
                    threeAdapter.notifyDataSetChanged()
                    classWindows?.dismiss()
                }

                override fun onItemLongClick(
                    view: View,
                    holder: RecyclerView.ViewHolder,
                    o: String,
                    position: Int
                ): Boolean {
                    return false
                }
            })
            twoAdapter.setOnItemClickListener(object :
                MultiItemTypeAdapter.OnItemClickListener<String> {
                override fun onItemClick(
                    view: View,
                    holder: RecyclerView.ViewHolder,
                    o: String,
                    position: Int
                ) {
                    // Mirrors the first row's handler, but it keeps only this row's position and
                    // reports label 4.
                    if (twoIndex == position) {
                        if (onScreenListener != null) onScreenListener?.onSelect("", 4)
                        oneAdapter.isSelect = -1
                        twoAdapter.isSelect = -1
                        threeAdapter.isSelect = -1
                    } else {
                        if (onScreenListener != null) onScreenListener?.onSelect(o, 4)
                        oneAdapter.isSelect = -1
                        twoAdapter.isSelect = position
                        threeAdapter.isSelect = -1
                    }
                    oneIndex = -1
                    twoIndex = if (twoIndex == position) -1 else position
                    threeIndex = -1
                    oneAdapter.notifyDataSetChanged()
                    twoAdapter.notifyDataSetChanged()
                    threeAdapter.notifyDataSetChanged()
                    classWindows?.dismiss()
                }

                override fun onItemLongClick(
                    view: View,
                    holder: RecyclerView.ViewHolder,
                    o: String,
                    position: Int
                ): Boolean {
                    return false
                }
            })
            threeAdapter.setOnItemClickListener(object :
                MultiItemTypeAdapter.OnItemClickListener<String> {
                override fun onItemClick(
                    view: View,
                    holder: RecyclerView.ViewHolder,
                    o: String,
                    position: Int
                ) {
                    // Mirrors the first row's handler, but it keeps only this row's position and
                    // reports label 5.
                    if (threeIndex == position) {
                        if (onScreenListener != null) onScreenListener?.onSelect("", 5)
                        oneAdapter.isSelect = -1
                        twoAdapter.isSelect = -1
                        threeAdapter.isSelect = -1
                    } else {
                        if (onScreenListener != null) onScreenListener?.onSelect(o, 5)
                        oneAdapter.isSelect = -1
                        twoAdapter.isSelect = -1
                        threeAdapter.isSelect = position
                    }
                    oneIndex = -1
                    twoIndex = -1
                    threeIndex = if (threeIndex == position) -1 else position
                    oneAdapter.notifyDataSetChanged()
                    twoAdapter.notifyDataSetChanged()
                    threeAdapter.notifyDataSetChanged()
                    classWindows?.dismiss()
                }

                override fun onItemLongClick(
                    view: View,
                    holder: RecyclerView.ViewHolder,
                    o: String,
                    position: Int
                ): Boolean {
                    return false
                }
            })
            val background: Drawable?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                background = context.getDrawable(R.drawable.shape_popupwindow)
            } else {
                background = context.resources.getDrawable(R.drawable.shape_popupwindow)
            }
            classWindows?.setBackgroundDrawable(background)
            classWindows?.setOnDismissListener {
                if (onScreenListener != null) onScreenListener?.down()
            }
        }
        classWindows?.showAsDropDown(v)
    }

    /**
     * label picks the filter set only when the window is first built. Later calls reuse that
     * window whatever label they pass. Unlike showClass, the three rows keep independent
     * selections, and their picks are reported as labels 6, 7 and 8.
     */
    fun showScreen(v: ViewGroup, label: Int) {
        if (screenWindows == null) {
            screenWindows = PopupWindow()
            val contentView =
                LayoutInflater.from(context).inflate(R.layout.layout_screen, v, false)
            screenWindows?.contentView = contentView
            screenWindows?.width = ViewGroup.LayoutParams.MATCH_PARENT
            screenWindows?.height = ViewGroup.LayoutParams.WRAP_CONTENT
            screenWindows?.isFocusable = true
            screenWindows?.isOutsideTouchable = true
            val tvOne = contentView.findViewById<TextView>(R.id.tvLayout_one)
            val tvTwo = contentView.findViewById<TextView>(R.id.tvLayout_two)
            val tvThree = contentView.findViewById<TextView>(R.id.tvLayout_three)
            val tvReset = contentView.findViewById<TextView>(R.id.tvLayout_reset)
            val tvConfirm = contentView.findViewById<TextView>(R.id.tvLayout_confirm)
            val lyBottom = contentView.findViewById<LinearLayout>(R.id.lyLayout_bottom)
            val rvOne = contentView.findViewById<RecyclerView>(R.id.rvLayout_one)
            val rvTwo = contentView.findViewById<RecyclerView>(R.id.rvLayout_two)
            val rvThree = contentView.findViewById<RecyclerView>(R.id.rvLayout_three)
            rvOne.layoutManager = FlexboxLayoutManager(context)
            rvTwo.layoutManager = FlexboxLayoutManager(context)
            rvThree.layoutManager = FlexboxLayoutManager(context)
            val oneList = ArrayList<String>()
            val twoList = ArrayList<String>()
            val threeList = ArrayList<String>()
            // Label 1 offers education level, gender and years of teaching experience and shows
            // lyBottom. Any other label offers teaching mode, gender and teaching traits and hides
            // it.
            when (label) {
                1 -> {
                    lyBottom.visibility = View.VISIBLE
                    tvOne.text = "学历"
                    tvTwo.text = "性别"
                    tvThree.text = "教学经验"
                    oneList.add("博士")
                    oneList.add("研究生")
                    oneList.add("本科")
                    oneList.add("专科")
                    twoList.add("男")
                    twoList.add("女")
                    threeList.add("5年以下")
                    threeList.add("5~10年")
                    threeList.add("10年以上")
                }
                else -> {
                // GONE removes lyBottom from the layout rather than leaving an empty space.
                lyBottom.visibility = View.GONE
                tvOne.text = "授课方式"
                tvTwo.text = "性别"
                tvThree.text = "教学特点"
                oneList.add("老师上门")
                oneList.add("学生上门")
                twoList.add("男")
                twoList.add("女")
                threeList.add("严格")
                threeList.add("有针对性")
                threeList.add("幽默")
                threeList.add("耐心")
            }
            }

            // As in showClass, these captured locals hold each row's selection between taps and
            // reopenings. Here, a pick in one row leaves the other rows untouched.
            var oneIndex = -1
            var twoIndex = -1
            var threeIndex = -1
            val oneAdapter = Text2Adapter(context, R.layout.layout_popup_text, oneList, oneIndex)
            rvOne.adapter = oneAdapter
            oneAdapter.setOnItemClickListener(object :
                MultiItemTypeAdapter.OnItemClickListener<String> {
                override fun onItemClick(
                    view: View,
                    holder: RecyclerView.ViewHolder,
                    o: String,
                    position: Int
                ) {
                    // For example, with oneIndex -1, tapping position 1 reports that option with
                    // label 6 and stores 1. The gender and third-row selections stay as they were.
                    if (oneIndex == position) {
                        if (onScreenListener != null) onScreenListener?.onSelect("", 6)
                        oneAdapter.isSelect = -1
                    } else {
                        if (onScreenListener != null) onScreenListener?.onSelect(o, 6)
                        oneAdapter.isSelect = position
                    }
                    oneIndex = if (oneIndex == position) -1 else position
                    oneAdapter.notifyDataSetChanged()
                    // Each single pick closes the window even though several rows can hold a
                    // selection. The next opening shows the earlier picks still highlighted.
                    screenWindows?.dismiss()
                }

                override fun onItemLongClick(
                    view: View,
                    holder: RecyclerView.ViewHolder,
                    o: String,
                    position: Int
                ): Boolean {
                    return false
                }
            })
            val twoAdapter = Text2Adapter(context, R.layout.layout_popup_text, twoList, twoIndex)
            rvTwo.adapter = twoAdapter
            twoAdapter.setOnItemClickListener(object :
                MultiItemTypeAdapter.OnItemClickListener<String> {
                override fun onItemClick(
                    view: View,
                    holder: RecyclerView.ViewHolder,
                    o: String,
                    position: Int
                ) {
                    // Gender row: the same toggle as the first row, reported with label 7.
                    if (twoIndex == position) {
                        if (onScreenListener != null) onScreenListener?.onSelect("", 7)
                        twoAdapter.isSelect = -1
                    } else {
                        if (onScreenListener != null) onScreenListener?.onSelect(o, 7)
                        twoAdapter.isSelect = position
                    }
                    twoIndex = if (twoIndex == position) -1 else position
                    twoAdapter.notifyDataSetChanged()
                    screenWindows?.dismiss()
                }

                override fun onItemLongClick(
                    view: View,
                    holder: RecyclerView.ViewHolder,
                    o: String,
                    position: Int
                ): Boolean {
                    return false
                }
            })
            val threeAdapter = Text2Adapter(context, R.layout.layout_popup_text, threeList, threeIndex)
            rvThree.adapter = threeAdapter
            threeAdapter.setOnItemClickListener(object :
                MultiItemTypeAdapter.OnItemClickListener<String> {
                override fun onItemClick(
                    view: View,
                    holder: RecyclerView.ViewHolder,
                    o: String,
                    position: Int
                ) {
                    // Third row: the same toggle, reported with label 8.
                    if (threeIndex == position) {
                        if (onScreenListener != null) onScreenListener?.onSelect("", 8)
                        threeAdapter.isSelect = -1
                    } else {
                        if (onScreenListener != null) onScreenListener?.onSelect(o, 8)
                        threeAdapter.isSelect = position
                    }
                    threeIndex = if (threeIndex == position) -1 else position
                    threeAdapter.notifyDataSetChanged()
                    screenWindows?.dismiss()
                }

                override fun onItemLongClick(
                    view: View,
                    holder: RecyclerView.ViewHolder,
                    o: String,
                    position: Int
                ): Boolean {
                    return false
                }
            })
            // Clears every row's highlight and index in one step and then calls reset() once. The
            // window stays open.
            tvReset.setOnClickListener {
                oneAdapter.isSelect = -1
                oneAdapter.notifyDataSetChanged()
                twoAdapter.isSelect = -1
                twoAdapter.notifyDataSetChanged()
                threeAdapter.isSelect = -1
                threeAdapter.notifyDataSetChanged()
                oneIndex = -1
                twoIndex = -1
                threeIndex = -1
                if (onScreenListener != null) onScreenListener?.reset()
            }
            // Confirm only dismisses, which triggers down(). Each pick was already reported when
            // it was tapped.
            tvConfirm.setOnClickListener { screenWindows?.dismiss() }
            val background: Drawable?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                background = context.getDrawable(R.drawable.shape_popupwindow)
            } else {
                background = context.resources.getDrawable(R.drawable.shape_popupwindow)
            }
            screenWindows?.setBackgroundDrawable(background)
            screenWindows?.setOnDismissListener {
                if (onScreenListener != null) onScreenListener?.down()
            }
        }
        screenWindows?.showAsDropDown(v)
    }


    /**
     * 解析省市区的XML数据
     */
    private fun getAreaInfo(context: Context) {
        // Parses province_data.xml from the assets with a SAX parser and XmlParserHandler. It then
        // walks each province, its cities and their districts to fill the province list and the
        // three lookup maps. This must run before getCity or getDistrict, which expect their keys
        // to be present.
        val assetManager = context.assets
        try {
            // A missing asset or malformed XML throws into the catch below. In that case the maps
            // keep whatever was put before the failure.
            val input = assetManager.open("province_data.xml")
            // 创建一个解析xml的工厂对象
            val spf = SAXParserFactory.newInstance()
            // 解析xml
            val parser = spf.newSAXParser()
            val handler = XmlParserHandler()
            parser.parse(input, handler)
            input.close()
            // 获取解析出来的数据
            val provinceList = handler.dataList
            // The province list is replaced on each run. The maps are not cleared, so existing
            // keys are overwritten and other entries remain.
            mProvinceData = ArrayList<String>()
            var i = 0
            while (i < provinceList.size) {
                mProvinceData!!.add(provinceList.get(i).name)
                val cityList = provinceList.get(i).cityList
                // Sized to the city count. The empty placeholders are replaced in order as j
                // advances.
                val cityNames = Array<String>(cityList.size) { "" }
                var j = 0
                while (j < cityList.size) {
                    cityNames[j] = cityList[j].name
                    val districtList = cityList[j].districtList
                    val districtNameArray = Array<String>(districtList.size) { "" }
                    val districtArray = arrayOfNulls<DistrictModel>(districtList.size)
                    for (k in districtArray.indices) {
                        districtArray[k] = DistrictModel()
                    }
                    var k = 0
                    while (k < districtList.size) {
                        val districtModel = DistrictModel(
                            districtList.get(k).name,
                            districtList.get(k).zipcode
                        )
                        // Keyed by district name alone, so a district name that appears under two
                        // cities keeps the postal code of the one parsed last.
                        mZipCodeDataMap.put(
                            districtList.get(k).name,
                            districtList.get(k).zipcode
                        )
                        districtArray[k] = districtModel
                        districtNameArray[k] = districtModel.name
                        k++
                    }
                    // 区/县 对于每个市的数据
                    mDistrictDatasMap.put(cityNames[j], districtNameArray)
                    j++
                }
                // 省-市的数据，保存到mCitesDataMap
                mCitesDataMap.put(provinceList.get(i).name, cityNames)
                i++
            }
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    /**
     * Province names in file order. It is null until getAreaInfo succeeds in reaching this point.
     */
    private var mProvinceData: ArrayList<String>? = null

    /**
     * key - 省 value - 市s
     */
    private val mCitesDataMap = HashMap<String, Array<String>>()
    /**
     * key - 市 values - 区s
     */
    private val mDistrictDatasMap = HashMap<String, Array<String>>()
    /**
     * key - 区 values - 邮编
     */
    private val mZipCodeDataMap = HashMap<String, String>()

    /**
     * Returns a new list copied from the stored array, so changes to it do not touch the map. The
     * !! throws NullPointerException when key is not a province name, including before getAreaInfo
     * has run.
     */
    private fun getCity(key: String): ArrayList<String> {
        val list = ArrayList<String>()
        val mCities = mCitesDataMap.get(key)!!
        list.addAll(mCities)
        return list
    }

    /**
     * Works like getCity but is keyed by city name. It also throws when the city is unknown.
     */
    private fun getDistrict(key: String): ArrayList<String> {
        val list = ArrayList<String>()
        val mDistricts = mDistrictDatasMap.get(key)!!
        list.addAll(mDistricts)
        return list
    }

    /**
     * Returns null rather than throwing when the district name is unknown.
     */
    private fun getZipCode(key: String): String? {
        return mZipCodeDataMap.get(key)
    }

}
