/*
 * Shows one teacher's profile and lets the user collect the teacher, apply to the teacher or
 * cancel an application. onActivityCreated binds four RecyclerViews to adapters that share the
 * fragment's own lists. It then reads the selected TeacherModel from the host activity's intent
 * and asks the presenter for the detail. The presenter answers through the TeacherContract.View
 * callbacks: setDataView fills the header, badges and lists, and the apply callbacks switch the
 * apply and cancel controls. Collecting and applying both check the stored login flag and app_type
 * first, and type "2" gets an explanatory dialog instead of a request.
 */
package com.vellatra.teacher.ui.teacher

import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.vellatra.teacher.R
import com.vellatra.teacher.adapter.TeacherAreaAdapter
import com.vellatra.teacher.adapter.TeacherExperienceAdapter
import com.vellatra.teacher.adapter.TeacherRecommend
import com.vellatra.teacher.adapter.TeacherSchoolAdapter
import com.vellatra.teacher.model.TeacherDetail
import com.vellatra.teacher.model.TeacherEdit
import com.vellatra.teacher.model.TeacherModel
import com.vellatra.teacher.showToast
import com.vellatra.teacher.ui.ApplySuccessActivity
import com.vellatra.teacher.ui.login.SelectLoginActivity
import com.vellatra.teacher.utils.SPUtil
import com.vellatra.teacher.weight.round.RoundedImageView
import kotlinx.android.synthetic.main.fragment_teacher2.*

class Teacher2Fragment : Fragment(),TeacherContract.View,View.OnClickListener{

    // Set through setPresenter. While it is null, every presenter call in this fragment is skipped
    // by the safe calls, so no request goes out and no callback arrives.
    private var presenter:TeacherContract.Presenter?= null

    // Each adapter is created once in onActivityCreated around one of the lists below. setDataView
    // refreshes rows by changing those lists and calling notifyDataSetChanged.
    private var mSchoolAdapter:TeacherSchoolAdapter?=null
    private var mAreaAdapter:TeacherAreaAdapter?=null
    private var mExperienceAdapter: TeacherExperienceAdapter?=null
    private var mRecommendAdapter: TeacherRecommend?=null

    //收藏
    private var isCollect:Boolean?=false

    // The teacher chosen on the previous screen, read from the intent extra "data". Its id keys
    // every request: detail, collect, apply and cancel.
    private var data: TeacherModel?=null

    // Built on the first showDialog call and reused afterwards, so its contents are filled only
    // once.
    private var dialog : BottomSheetDialog?=null

    // These lists are handed to the adapters by reference. Clearing or adding to them here changes
    // what the adapters draw once they are notified.
    private val areas = ArrayList<String>()
    private val experiences = ArrayList<TeacherEdit>()
    private val schools = ArrayList<TeacherEdit>()
    private val recommend = ArrayList<TeacherDetail.TeacherInfoDetailBean.TeacherCommentInfoListBean>()

    // Picture URL kept by setDataView so the bottom-sheet dialog can load the same avatar.
    private var avatar : String ?=null


    // Keeps the latest presenter. Calls made before this runs are dropped by the null-safe
    // presenter calls.
    override fun setPresenter(presenter: TeacherContract.Presenter) {
        this.presenter = presenter
    }

    // attachToRoot is false because the fragment manager attaches the returned view to the
    // container itself.
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_teacher2,container,false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Flexbox wraps the area tags onto several lines. The other three lists stack their rows
        // vertically.
        rvTeacher_area.layoutManager = FlexboxLayoutManager(activity)
        rvTeacher_experience.layoutManager = LinearLayoutManager(activity)
        rvTeacher_recommend.layoutManager = LinearLayoutManager(activity)
        rvTeacher_school.layoutManager = LinearLayoutManager(activity)

        // Turning off focus and nested scrolling keeps these lists from taking focus when the page
        // loads and from scrolling apart from the page they sit in.
        rvTeacher_recommend.isFocusable = false
        rvTeacher_experience.isFocusable = false
        rvTeacher_school.isFocusable = false

        rvTeacher_recommend.isNestedScrollingEnabled = false
        rvTeacher_experience.isNestedScrollingEnabled = false
        rvTeacher_school.isNestedScrollingEnabled = false


        ivTeacher_back.isFocusable = true
        // The adapter gets the areas list itself, so the clear and addAll calls in setDataView
        // change its rows.
        mAreaAdapter =
            TeacherAreaAdapter(
                activity!!,
                R.layout.layout_teacher_area_item,
                areas,
                false
            )
        rvTeacher_area.adapter = mAreaAdapter

        mExperienceAdapter =
            TeacherExperienceAdapter(
                activity!!,
                R.layout.layout_teacher_experience_item,
                experiences
            )
        rvTeacher_experience.adapter = mExperienceAdapter

        mRecommendAdapter =
            TeacherRecommend(
                activity!!,
                R.layout.layout_teacher_recommend_item,
                recommend
            )
        rvTeacher_recommend.adapter = mRecommendAdapter

        mSchoolAdapter =
            TeacherSchoolAdapter(
                activity!!,
                R.layout.layout_teacher_school_item,
                schools
            )
        rvTeacher_school.adapter = mSchoolAdapter

        // All five clickable views share this fragment as their listener, and onClick tells them
        // apart by view id.
        lyTeacher_collection.setOnClickListener(this)
        tvTeacher_apply.setOnClickListener(this)
        ivTeacher_back.setOnClickListener(this)
        ivTeacher_share.setOnClickListener(this)
        btnTeacher_cancel.setOnClickListener(this)

        // The presenter is started before the detail request so that the request goes out on a
        // started presenter.
        presenter?.start()

        data = activity?.intent?.getParcelableExtra("data")

        // "0" is the fallback user id when none is stored, so a user who is not logged in still
        // gets the detail request. The answer arrives later in setDataView.
        val userId = SPUtil.get(activity!!,"user_id","0")
        presenter?.getTeacherDetail(data?.id!!,userId)
    }

    // Stops the presenter each time the fragment leaves the foreground.
    override fun onPause() {
        super.onPause()
        presenter?.stop()
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.ivTeacher_back ->{
                activity?.finish()
            }

            R.id.ivTeacher_share -> {
                showShare()
            }

            // When the user is not logged in, the code shows a toast and opens the login screen.
            // app_type "2" gets the showError dialog and no request. For any other type, the local
            // state is flipped and repainted and a dialog is shown before addTeacherCollect is
            // sent, so the screen changes before any reply.
            R.id.lyTeacher_collection-> {
                val login = SPUtil.get(activity!!,"app_login",false)
                if(login){
                    val userId = SPUtil.get(activity!!,"user_id","0")
                    val appType = SPUtil.get(activity!!,"app_type","1")
                    if(appType == "2"){
                        showError()
                    }else{
                        // isCollect is never null here because it starts false and setDataView
                        // always assigns a Boolean.
                        isCollect = !isCollect!!
                        if (isCollect!!){
                            tvTeacher_collection.setTextColor(resources.getColor(R.color.text_orange))
                            tvTeacher_collection.text = "已收藏"
                            // imageTintList needs API 21, so older devices swap the drawable
                            // instead. From API 23 on, getColor takes a theme argument, and the
                            // one-argument form is used below that.
                            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                                ivTeacher_collection.setImageResource(R.mipmap.collection_click)
                            }else{
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                    ivTeacher_collection.imageTintList = ColorStateList.valueOf(
                                        resources.getColor(R.color.text_orange,null))
                                }else{
                                    ivTeacher_collection.imageTintList = ColorStateList.valueOf(
                                        resources.getColor(R.color.text_orange))
                                }
                            }
                            showCollect()
                        }else{
                            tvTeacher_collection.setTextColor(resources.getColor(R.color.text_gray))
                            tvTeacher_collection.text = "收藏"
                            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                                ivTeacher_collection.setImageResource(R.mipmap.collection_unclicked)
                            } else{
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                    ivTeacher_collection.imageTintList = ColorStateList.valueOf(
                                        resources.getColor(R.color.text_black,null))
                                }else{
                                    ivTeacher_collection.imageTintList = ColorStateList.valueOf(
                                        resources.getColor(R.color.text_black))
                                }
                            }
                            showCollectError()
                        }
                        // The same addTeacherCollect call goes out whether the state was just
                        // turned on or off.
                        presenter?.addTeacherCollect(data?.id!!,
                            userId,appType)
                    }
                }else{
                    showToast(this,"请先登录")
                    startActivity(Intent(activity!!,SelectLoginActivity::class.java))
                }
            }

            R.id.tvTeacher_apply ->{
                showDialog()
            }

            R.id.btnTeacher_cancel -> {
                showCancel()
            }
        }
    }

    // Fills the whole screen from the detail reply. Each section handles a null or empty field on
    // its own, so one missing value does not hide the others.
    override fun setDataView(detail: TeacherDetail) {
        val info = detail.teacherInfoDetail

        tvTeacher_name.text = info?.title

        // applyState "1" hides apply and collect and shows the order marker and the cancel button.
        // Any other non-empty value shows the reverse. A null or empty value leaves whatever
        // visibility the views already had.
        val applyState = info?.applyState
        if(!applyState.isNullOrEmpty()){
            if(applyState == "1"){
                tvTeacher_apply.visibility = INVISIBLE
                lyTeacher_collection.visibility = INVISIBLE
                tvTeacher_order.visibility = VISIBLE
                ivTeacher_order.visibility = VISIBLE
                btnTeacher_cancel.visibility = VISIBLE
            }else{
                tvTeacher_apply.visibility = VISIBLE
                lyTeacher_collection.visibility = VISIBLE
                tvTeacher_order.visibility = GONE
                ivTeacher_order.visibility = GONE
                btnTeacher_cancel.visibility = GONE
            }
        }

        // Builds the summary line from up to three parts. For example, tAge "5", tSchool "Oak" and
        // tCount "12" give "教龄5年 Oak 已授12课". An age or count of zero or less leaves that part out.
        val builder = StringBuilder()
        val tAge = info?.tAge
        if(!tAge.isNullOrEmpty()){
            val age = tAge.toInt()
            if (age > 0){
                builder.append("教龄")
                builder.append(age.toString())
                builder.append("年")
                builder.append(" ")
            }
        }

        val tSchool = info?.tSchool
        if(!tSchool.isNullOrEmpty()){
            builder.append(info?.tSchool)
            builder.append(" ")
        }

        val tCount = info?.tCount
        if(!tCount.isNullOrEmpty()){
            val count = tCount.toInt()
            if(count > 0){
                builder.append("已授")
                builder.append(count.toString())
                builder.append("课")
            }
        }

        tvTeacher_text.text = builder.toString()

        // Puts the price text between the currency sign and the trailing 起. For example, price
        // "80" shows as "￥80起".
        tvTeacher_money.text = String.format("￥%s起",info?.price)

        // The avatar URL is stored before loading so that showDialog can reuse it later.
        avatar = info?.pic
        Glide.with(this).load(info?.pic).into(ivTeacher_icon)

        // Drops one leading comma only. For example, ",数学,英语" becomes "数学,英语", while ",,数学" still
        // keeps one comma.
        val subjectStr = info?.subjectStr
        if(!subjectStr.isNullOrEmpty()){
            if(subjectStr.substring(0,1) == ","){
                tvTeacher_subject.text = subjectStr.substring(1)
            }else{
                tvTeacher_subject.text = subjectStr
            }
        }else{
            tvTeacher_subject.text = ""
        }

        val classStr = info?.classStr
        if(!classStr.isNullOrEmpty()){
            if(classStr.substring(0,1) == "," ){
                tvTeacher_cla.text = classStr.substring(1)
            }else{
                tvTeacher_cla.text = info?.classStr
            }
        }else{
            tvTeacher_cla.text = ""
        }

        // Only favState "1" counts as collected. Null or any other value shows the uncollected
        // state.
        isCollect = info?.favState == "1"
        if (isCollect!!){
            tvTeacher_collection.setTextColor(resources.getColor(R.color.text_orange))
            tvTeacher_collection.text = "已收藏"
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                ivTeacher_collection.setImageResource(R.mipmap.collection_click)
            }else{
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    ivTeacher_collection.imageTintList = ColorStateList.valueOf(
                        resources.getColor(R.color.text_orange,null))
                }else{
                    ivTeacher_collection.imageTintList = ColorStateList.valueOf(
                        resources.getColor(R.color.text_orange))
                }
            }
        }else{
            tvTeacher_collection.setTextColor(resources.getColor(R.color.text_gray))
            tvTeacher_collection.text = "收藏"
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                ivTeacher_collection.setImageResource(R.mipmap.collection_unclicked)
            } else{
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    ivTeacher_collection.imageTintList = ColorStateList.valueOf(
                        resources.getColor(R.color.text_black,null))
                }else{
                    ivTeacher_collection.imageTintList = ColorStateList.valueOf(
                        resources.getColor(R.color.text_black))
                }
            }
        }

        // 认证
        ivTeacher_smrz.visibility = if(info?.authCard!! == "1") VISIBLE else GONE
        // Each of the three badges shows only when its flag is exactly "1"; any other value hides
        // it.
        ivTeacher_zgrz.visibility = if(info?.authCert!! == "1") VISIBLE else GONE
        ivTeacher_xlrz.visibility = if(info?.authDegree!! == "1") VISIBLE else GONE

        // An empty or missing mark shows a fixed placeholder instead of the introduction.
        if(info?.mark.isNullOrEmpty()){
            tvTeacher_introduction.text = "暂无简历"
        }else{
            tvTeacher_introduction.text = info?.mark
        }

        // Splitting ",A,B" gives ["", "A", "B"], and removing the empty first item leaves ["A",
        // "B"]. Only a leading empty item is removed, so ",A," keeps its trailing empty entry. An
        // empty tArea leaves the previous areas untouched.
        val tArea = info?.tArea
        if(!tArea.isNullOrEmpty()){
            val split = ArrayList(tArea.split(","))
            if(split[0].isEmpty()){
                split.removeAt(0)
            }
            areas.clear()
            areas.addAll(split)

            // The adapter is handed the same areas list it already holds, and then it is notified.
            mAreaAdapter?.setmDatas(areas)
            mAreaAdapter?.notifyDataSetChanged()
        }

        val school = info?.school
        val edu = info?.degree
        val major = info?.major
        val startTime = info?.schoolStart
        val endTime = info?.schoolEnd

        // All five education fields must be present to make the single school row. If any one is
        // missing, the list is hidden and the placeholder text is shown instead.
        if(!school.isNullOrEmpty() && !edu.isNullOrEmpty() && !major.isNullOrEmpty() && !startTime.isNullOrEmpty() && !endTime.isNullOrEmpty()){
            schools.clear()
            schools.add(
                TeacherEdit(
                    school,edu, major, startTime, endTime
                )
            )
            mSchoolAdapter?.setmDatas(schools)
            mSchoolAdapter?.notifyDataSetChanged()
            rvTeacher_school.visibility = VISIBLE
            tvTeacher_school_nothing.visibility = GONE
        }else{
            rvTeacher_school.visibility = GONE
            tvTeacher_school_nothing.visibility = VISIBLE
        }


        // Each experience row becomes a TeacherEdit with "" in the first slot and subject in the
        // second. mark fills both the third and the sixth slot, then kind, null and a one-item
        // subject list follow.
        val expList = info?.teacherExpInfoList
        if(expList.isNullOrEmpty()){
            tvTeacher_experience_nothing.visibility = VISIBLE
            rvTeacher_experience.visibility = GONE
        }else{
            // The rows are appended to experiences without clearing it first. A null subject throws here
            // because of the !!.
            for(e in expList){
                // The one-item list holds just this row's subject.
                val sub = ArrayList<String>()
                sub.add(e.subject!!)
                experiences.add(
                    TeacherEdit("",
                        e.subject,
                        e.mark,
                        e.sTime,
                        e.eTime,
                        e.mark,
                        e.kind,
                        null,
                        sub)
                )
            }
            tvTeacher_experience_nothing.visibility = GONE
            rvTeacher_experience.visibility = VISIBLE
            mExperienceAdapter?.notifyDataSetChanged()
        }

        // The comment list is replaced as a whole, so a second reply does not duplicate the rows.
        val commentList = info?.teacherCommentInfoList
        if(commentList.isNullOrEmpty()){
            tvTeacher_recommend_no.visibility = VISIBLE
            rvTeacher_recommend.visibility = GONE
        }else{
            tvTeacher_recommend_no.visibility = GONE
            rvTeacher_recommend.visibility = VISIBLE
            recommend.clear()
            recommend.addAll(commentList)
            mRecommendAdapter?.notifyDataSetChanged()
        }

    }

    private fun showShare() {
    }

    // The sheet is built on the first call only, and every later call just shows it again. Its
    // texts are copied from views and lists already filled by setDataView. Opening it before the
    // detail arrives keeps the layout defaults until the fragment is recreated.
    private fun showDialog() {
        if(dialog == null){
            dialog = BottomSheetDialog(activity!!)
            // lyTeacher_collection is passed only so the inflated root gets layout params.
            // attachToRoot is false because setContentView attaches the view.
            val dialogView = LayoutInflater.from(activity).
                inflate(R.layout.layout_teacher_bottom_dialog,lyTeacher_collection,false)
            dialog?.setContentView(dialogView)

            val ivIcon = dialogView.findViewById<RoundedImageView>(R.id.ivDialog_icon)
            val tvName = dialogView.findViewById<TextView>(R.id.tvDialog_name)
            val tvText = dialogView.findViewById<TextView>(R.id.tvDialog_text)
            val tvSchool = dialogView.findViewById<TextView>(R.id.tvDialog_school)
            val tvTime = dialogView.findViewById<TextView>(R.id.tvDialog_time)
            val tvSubject = dialogView.findViewById<TextView>(R.id.tvDialog_subject)
            val tvExperience = dialogView.findViewById<TextView>(R.id.tvDialog_experience)
            val tvArea = dialogView.findViewById<TextView>(R.id.tvDialog_area)
            val tvMoney = dialogView.findViewById<TextView>(R.id.tvDialog_money)

            val ivClose = dialogView.findViewById<ImageView>(R.id.ivDialog_close)

            val ivSmrz = dialogView.findViewById<ImageView>(R.id.ivDialog_smrz)
            val ivZgrz = dialogView.findViewById<ImageView>(R.id.ivDialog_zgrz)
            val ivXlrz = dialogView.findViewById<ImageView>(R.id.ivDialog_xlrz)

            val btnConfirm = dialogView.findViewById<Button>(R.id.btnDialog_confirm)

            // Name, summary, price and badge visibility are copied straight from the main screen,
            // so the sheet matches what setDataView showed.
            tvName.text = tvTeacher_name.text
            tvText.text = tvTeacher_text.text
            tvMoney.text = tvTeacher_money.text
            ivSmrz.visibility = ivTeacher_smrz.visibility
            ivZgrz.visibility = ivTeacher_zgrz.visibility
            ivXlrz.visibility = ivTeacher_xlrz.visibility

            if(!avatar.isNullOrEmpty()){
                Glide.with(this).load(avatar).into(ivIcon)
            }

            // Only the first school entry is shown. Its time text reads as "start-end", for
            // example "2010-2014".
            if(schools.size > 0){
                tvSchool.text = schools[0].school
                tvSubject.text = schools[0].professional + " " + schools[0].education
                tvTime.text = schools[0].start_time + "-" + schools[0].end_time
            }

            // experiences[0].school is always the empty string here, because experience rows are built with
            // "" in that slot.
            if(experiences.size > 0){
                tvExperience.text = experiences[0].school + "  " + experiences[0].professional + " " + experiences[0].education
            }else{
                tvExperience.text = "暂无教学经历"
            }

            // Joins the areas with a space after each one. For example, ["A", "B"] becomes "A B ".
            if(areas.size > 0) {
                val builder = StringBuilder()
                for(a in areas){
                    builder.append(a)
                    builder.append(" ")
                }
                tvArea.text = builder.toString()
            }

            ivClose.setOnClickListener {
                dialog?.dismiss()
            }

            // Login state and type are read again at click time, not at build time, so logging in
            // while the sheet is cached still takes effect. The sheet is dismissed in every
            // branch.
            btnConfirm.setOnClickListener {
                val userId = SPUtil.get(activity!!,"user_id","-1")
                val type = SPUtil.get(activity!!,"app_type","-1")
                val login = SPUtil.get(activity!!,"app_login",false)
                if(login){
                    if(type == "2"){
                        showError()
                    }else{
                        presenter?.applyTeacher(data?.id!!,userId,type)
                    }
                }else{
                    showToast(this,"请先登录")
                    startActivity(Intent(activity!!,SelectLoginActivity::class.java))
                }
                dialog?.dismiss()
            }
        }
        dialog?.show()
    }

    // Sets the same control layout as applyState "1", then opens the success screen with a "label"
    // extra.
    override fun toApplySuccessful() {
        tvTeacher_apply.visibility = INVISIBLE
        lyTeacher_collection.visibility = INVISIBLE
        tvTeacher_order.visibility = VISIBLE
        ivTeacher_order.visibility = VISIBLE
        btnTeacher_cancel.visibility = VISIBLE
        val intent = Intent(activity,ApplySuccessActivity::class.java)
        intent.putExtra("label","家长申请")
        startActivity(intent)
    }

    // Only this exact message restores the apply and collect controls. Any other message is just
    // shown as a toast.
    override fun toApplyCancel(message: String) {
        if(message == "取消申请成功"){
            tvTeacher_apply.visibility = VISIBLE
            lyTeacher_collection.visibility = VISIBLE
            tvTeacher_order.visibility = GONE
            ivTeacher_order.visibility = GONE
            btnTeacher_cancel.visibility = GONE
        }
        showToast(this,message)
    }

    // The reaction depends on the stored app_type: "1" shows the error text, "2" shows the
    // showError dialog, and any other value or a missing one opens the login screen.
    override fun toApplyError(error: String) {
        when(SPUtil.get(activity!!,"app_type","-1")){
            "1" -> showToast(this,error)
            "2" -> showError()
            else -> startActivity(Intent(activity!!,SelectLoginActivity::class.java))
        }
        dialog?.dismiss()
    }

    override fun error(error: String) {
        showToast(this,error)
    }

    // Asks for confirmation before cancelling. Only the positive button sends cancelTeacher, and
    // the negative button just closes the dialog.
    private fun showCancel() {
        val alertDialog = AlertDialog.Builder(activity)
        alertDialog.setTitle("取消申请")
        alertDialog.setMessage("确定取消申请吗?")
        alertDialog.setIcon(R.drawable.ic_warning_black_24dp)
        alertDialog.setNegativeButton(R.string.cancel,null)
        alertDialog.setPositiveButton(R.string.confirm){
                _,_ ->
            val userId = SPUtil.get(activity!!,"user_id","-1")
            val type = SPUtil.get(activity!!,"app_type","-1")
            presenter?.cancelTeacher(data?.id!!,userId,type)
        }
        alertDialog.show()
    }

    private fun showCollect() {
        val alertDialog = AlertDialog.Builder(activity)
        alertDialog.setTitle("收藏成功")
        // Characters 4 to 10 of this text are 我的-我的收藏, so the span over [4, 11) colours the menu
        // path and leaves both quote marks uncoloured.
        val ss = SpannableString("您可在\"我的-我的收藏\"中查看")
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            ss.setSpan(ForegroundColorSpan(resources.getColor(R.color.colorAccent,null)),4,11,Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        }else{
            ss.setSpan(ForegroundColorSpan(resources.getColor(R.color.colorAccent)),4,11,Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        }
        alertDialog.setIcon(R.drawable.ic_favorite_black_24dp)
        alertDialog.setMessage(ss)
        alertDialog.setNegativeButton(R.string.understood,null)
        alertDialog.show()
    }

    // Shown right after un-collecting, before the collect request has even been sent.
    private fun showCollectError() {
        val alertDialog = AlertDialog.Builder(activity)
        alertDialog.setTitle("取消收藏成功")
        alertDialog.setIcon(R.drawable.ic_favorite_border_black_24dp)
        alertDialog.setMessage("取消收藏")
        alertDialog.setNegativeButton(R.string.confirm,null)
        alertDialog.show()
    }

    private fun showError() {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("抱歉,家长用户才可以")
        val ss = SpannableString("您当前的登录身份是老师，若要变更身份" + "\n" + "请退出账号后选择\"家长登录\"")
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // The text ends with 家长登录 and then a closing quote. The range [length-5, length-1)
            // therefore colours those four characters and not the quote.
            ss.setSpan(ForegroundColorSpan(resources.getColor(R.color.colorAccent,null)),ss.length - 5,ss.length - 1,Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        }else {
            ss.setSpan(ForegroundColorSpan(resources.getColor(R.color.colorAccent)),ss.length - 5,ss.length - 1,Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        }
        builder.setMessage(ss)
        builder.setNegativeButton(R.string.understood,null)
        builder.setIcon(R.drawable.ic_warning_black_24dp)
        builder.show()
    }
}
