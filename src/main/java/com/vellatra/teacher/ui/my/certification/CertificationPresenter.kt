/*
 * Drives three certification forms: real-name identity, teacher qualification and education, for a
 * view implementing CertificationContract.View. setIntent parses a JSON payload from the launching
 * Intent into one of three Certification holders. setType records which form is active and asks
 * the view to show it; the view then calls showReal, showQualification or showEducation, which
 * inflate the layout, prefill it and attach text watchers that write each edit back into the
 * holder. Pictures come back through putImage under an index from 0 to 6, and save validates the
 * active holder before toReal, toTeacher or toEducation build a signed multipart form and post it
 * with RxJava. The image and label view fields are shared by all three forms and point into
 * whichever layout was inflated last.
 */
package com.vellatra.teacher.ui.my.certification

import android.app.Dialog
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.vellatra.teacher.R
import com.vellatra.teacher.base.HttpRetrofit
import com.vellatra.teacher.base.HttpService
import com.vellatra.teacher.model.Certification
import com.vellatra.teacher.showToast
import com.vellatra.teacher.utils.BitmapUtil
import com.vellatra.teacher.utils.Logger
import com.vellatra.teacher.utils.MD5
import com.vellatra.teacher.utils.RegularUtils
import com.vellatra.teacher.weight.WheelView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

/**
 * Calls on the view go through safe calls, so while the view is null those UI calls do nothing.
 */
class CertificationPresenter(val view: CertificationContract.View?) : CertificationContract.Presenter{

    /**
     * Built from the string Retrofit instance, so each submit method gets the response as raw text
     * and parses it itself with JSONObject.
     */
    private val services: HttpService = HttpRetrofit.getStringRetrofit().create(HttpService::class.java)
    /**
     * Created in init and cleared in stop; each submission's subscription is added here, so
     * stopping drops the result callbacks of requests still in flight.
     */
    private var mCompositeDisposable: CompositeDisposable? = null
    /**
     * Set by setIntent and used both inside each signature and as the "id" form field; the submit
     * methods read it with id!!, so setIntent must run before any submission.
     */
    private var id: String? = null

    /**
     * Each holder stays null until setIntent fills it from the payload or the matching show method
     * creates an empty one; after that, the text watchers and putImage change it in place, and
     * save reads it.
     */
    private var real: Certification? = null//实名信息
    private var teacher: Certification? = null//教师信息
    private var education: Certification? = null//教育信息

    /**
     * Stays at -1 until setType runs; it picks the layout in getContextView and the branch in
     * save, and a value other than the three constants gives a blank View and a save that does
     * nothing.
     */
    private var type: Int = -1

    /**
     * Reassigned by each show method; showReal sets all three, while the other two forms set only
     * the first two, so ivImage3 keeps whatever showReal left there.
     */
    private var ivImage1: ImageView? = null
    private var ivImage2: ImageView? = null
    private var ivImage3: ImageView? = null

    /**
     * Each "add" label is hidden when its slot holds a picture and shown again when putImage gets
     * an empty path.
     */
    private var tvImage1: TextView? = null
    private var tvImage2: TextView? = null
    private var tvImage3: TextView? = null

    /**
     * The presenter registers itself with the view before anything else, so the view can call back
     * into it immediately.
     */
    init {
        view?.setPresenter(this)
        mCompositeDisposable = CompositeDisposable()
    }

    /**
     * These values are passed to setType and setIntent and compared in getContextView and save, so
     * all four places must use the same constants.
     */
    companion object {
        const val TYPE_REAL = 318//实名
        const val TYPE_TEACHER = 319//教师
        const val TYPE_EDUCATION = 320//教育
    }

    /**
     * 获取界面
     */
    override fun getContextView() : View {
        // Inflates with attachToRoot false so that the caller adds the view itself; showReal is
        // the only caller here, so type must already be TYPE_REAL, or the result lacks the ids
        // showReal looks up.
        return when(type) {
            TYPE_EDUCATION -> LayoutInflater.from(view?.getCertificationContext()).inflate(R.layout.layout_certification, view?.getCertificationViewGroup(), false)
            TYPE_TEACHER -> LayoutInflater.from(view?.getCertificationContext()).inflate(R.layout.layout_certification_qualification, view?.getCertificationViewGroup(), false)
            TYPE_REAL -> LayoutInflater.from(view?.getCertificationContext()).inflate(R.layout.layout_certification_real, view?.getCertificationViewGroup(), false)
            else -> View(view?.getCertificationContext())
        }
    }

    /**
     * 实名认证
     */
    override fun showReal(context: FragmentActivity, viewGroup: ViewGroup) {
        // The layout comes from getContextView, so this depends on setType(TYPE_REAL) having run
        // first.
        val contextView = getContextView()
        viewGroup.addView(contextView)

        val etName = contextView.findViewById<EditText>(R.id.etLayout_name)
        val etCard = contextView.findViewById<EditText>(R.id.etLayout_card)

        // These fields are reassigned here, so later putImage calls with indices 0 to 2 draw into
        // this layout.
        ivImage1 = contextView.findViewById(R.id.ivLayout_info)
        ivImage2 = contextView.findViewById(R.id.ivLayout_img)
        ivImage3 = contextView.findViewById(R.id.ivLayout_s)

        tvImage1 = contextView.findViewById(R.id.tvLayout_info)
        tvImage2 = contextView.findViewById(R.id.tvLayout_img)
        tvImage3 = contextView.findViewById(R.id.tvLayout_s)


        // Text is set before the watchers are attached, so prefilling does not trigger them;
        // without a holder, an empty one is created so that the watchers and putImage have an
        // object to write into.
        if(real != null){
            etName.setText(real?.name)
            etCard.setText(real?.card)

            // The same sample drawable serves as placeholder and error image, so an empty or
            // unreadable path still shows the example picture for that side of the card.
            Glide.with(context).load(real?.image1)
                .apply(RequestOptions.noTransformation().placeholder(R.mipmap.pic_identit_01).error(R.mipmap.pic_identit_01))
                .into(ivImage1!!)
            Glide.with(context).load(real?.image2)
                .apply(RequestOptions.noTransformation().placeholder(R.mipmap.pic_identit_02).error(R.mipmap.pic_identit_02))
                .into(ivImage2!!)
            Glide.with(context).load(real?.image3)
                .apply(RequestOptions.noTransformation().placeholder(R.mipmap.pic_identit_03).error(R.mipmap.pic_identit_03))
                .into(ivImage3!!)
        }else{
            real = Certification("","","")
        }


        // Each edit copies the field's full text into the holder, so the holder matches the field
        // whenever save reads it.
        etName.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                real?.name = s.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        etCard.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                real?.card = s.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        // The slot index passed to showImageDialog is expected to come back unchanged through
        // putImage; indices 0, 1 and 2 are the three identity pictures.
        ivImage1?.setOnClickListener {
            view?.showImageDialog(0)
        }

        ivImage2?.setOnClickListener {
            view?.showImageDialog(1)
        }

        ivImage3?.setOnClickListener {
            view?.showImageDialog(2)
        }
    }

    /**
     * 教师资格证
     */
    override fun showQualification(context:FragmentActivity , viewGroup: ViewGroup) {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_certification_qualification, viewGroup, false)
        viewGroup.addView(view)

        // The teacher layout uses the same ids as the education layout and has only two picture
        // slots.
        ivImage1 = view.findViewById(R.id.ivLayout_qualification)
        ivImage2 = view.findViewById(R.id.ivLayout_h)

        tvImage1 = view.findViewById(R.id.tvLayout_qualification_add)
        tvImage2 = view.findViewById(R.id.tvLayout_h_add)

        val etName = view.findViewById<EditText>(R.id.etLayout_name)
        val etAge = view.findViewById<EditText>(R.id.etLayout_age)
        val etSubject = view.findViewById<EditText>(R.id.etLayout_subject)
        // Looked up as a TextView with no watcher: its value is picked in the showType dialog,
        // whose confirm button writes teacher.school.
        val etSchool = view.findViewById<TextView>(R.id.etLayout_school)


        if(teacher != null){
            etName.setText(teacher?.name)
            // The teaching age is filled in only when it is non-empty and parses above zero; for
            // example, "0" leaves the field blank, while "5" shows 5.
            if(!teacher?.time.isNullOrEmpty()){
                if(Integer.parseInt(teacher?.time) > 0){
                    etAge.setText(teacher?.time)
                }
            }
            etSubject.setText(teacher?.subject)
            etSchool.setText(teacher?.school)

            Glide.with(context).load(teacher?.image1)
                .apply(RequestOptions.noTransformation().placeholder(R.drawable.shape_gray).error(R.drawable.shape_gray))
                .into(ivImage1!!)
            Glide.with(context).load(teacher?.image2)
                .apply(RequestOptions.noTransformation().placeholder(R.drawable.shape_gray).error(R.drawable.shape_gray))
                .into(ivImage2!!)

            // A prefilled form hides both add labels; putImage then switches each label as
            // pictures are replaced.
            tvImage1?.visibility = View.GONE
            tvImage2?.visibility = View.GONE
        }else{
            teacher = Certification("","","")
        }

        etName.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                teacher?.name = s.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        // The age is stored as raw text; save checks only that it is not empty.
        etAge.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                teacher?.time = s.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        etSubject.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                teacher?.subject = s.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        // Indices 3 and 4 route picked pictures to teacher.image1 and teacher.image2 in putImage.
        ivImage1?.setOnClickListener {
            this@CertificationPresenter.view?.showImageDialog(3)
        }

        ivImage2?.setOnClickListener {
            this@CertificationPresenter.view?.showImageDialog(4)
        }

        // Tapping the category field opens the wheel picker, which fills both this field and
        // teacher.school.
        etSchool.setOnClickListener {
            showType(context, viewGroup,etSchool)
        }
    }

    /**
     * 学历认证
     */
    override fun showEducation(context : FragmentActivity, viewGroup: ViewGroup) {
        // In this layout the etLayout_school field holds the certificate or student number, and
        // its watcher stores it in education.degree.
        val view = LayoutInflater.from(context).inflate(R.layout.layout_certification, viewGroup, false)
        viewGroup.addView(view)

        ivImage1 = view.findViewById(R.id.ivLayout_qualification)
        ivImage2 = view.findViewById(R.id.ivLayout_h)

        tvImage1 = view.findViewById(R.id.tvLayout_qualification_add)
        tvImage2 = view.findViewById(R.id.tvLayout_h_add)

        val etName = view.findViewById<EditText>(R.id.etLayout_name)
        val etSchool = view.findViewById<EditText>(R.id.etLayout_school)


        // Same prefill order as the other forms: values first, then watchers, so prefilling does
        // not write back.
        if(education != null){
            etName.setText(education?.name)
            etSchool.setText(education?.degree)

            Glide.with(context).load(education?.image1)
                .apply(RequestOptions.noTransformation().placeholder(R.drawable.shape_gray).error(R.drawable.shape_gray))
                .into(ivImage1!!)
            Glide.with(context).load(education?.image2)
                .apply(RequestOptions.noTransformation().placeholder(R.drawable.shape_gray).error(R.drawable.shape_gray))
                .into(ivImage2!!)

            tvImage1?.visibility = View.GONE
            tvImage2?.visibility = View.GONE
        }else{
            education = Certification("","","")
        }

        etName.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                education?.name = s.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        etSchool.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                education?.degree = s.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        // Indices 5 and 6 route picked pictures to education.image1 and education.image2 in
        // putImage.
        ivImage1?.setOnClickListener {
            this@CertificationPresenter.view?.showImageDialog(5)
        }

        ivImage2?.setOnClickListener {
            this@CertificationPresenter.view?.showImageDialog(6)
        }
    }

    /**
     * 添加照片
     */
    override fun putImage(pic: String, index: Int) {
        // The index picks both the holder field and the view slot, for example 4 stores into
        // teacher.image2 and draws into ivImage2; it relies on the form last shown matching the
        // index, because the teacher and education forms share ivImage1 and ivImage2. An index
        // outside 0 to 6 changes nothing.
        val context = view?.getCertificationContext()
        when(index){
            0 -> {
                // An empty path shows the add label again and Glide falls back to the placeholder;
                // a non-empty path hides the label.
                if(pic.isNotEmpty()){
                    tvImage1?.visibility = View.GONE
                }else{
                    tvImage1?.visibility = View.VISIBLE
                }
                real?.image1 = pic
                // The context is read with !!, so a picture can only be placed while a view is
                // attached.
                Glide.with(context!!).load(pic)
                    .apply(RequestOptions.noTransformation().placeholder(R.mipmap.pic_identit_01).error(R.mipmap.pic_identit_01))
                    .into(ivImage1!!)
            }
            1 -> {
                if(pic.isNotEmpty()){
                    tvImage2?.visibility = View.GONE
                }else{
                    tvImage2?.visibility = View.VISIBLE
                }
                real?.image2 = pic
                Glide.with(context!!).load(pic)
                    .apply(RequestOptions.noTransformation().placeholder(R.mipmap.pic_identit_02).error(R.mipmap.pic_identit_02))
                    .into(ivImage2!!)
            }
            2 -> {
                if(pic.isNotEmpty()){
                    tvImage3?.visibility = View.GONE
                }else{
                    tvImage3?.visibility = View.VISIBLE
                }
                real?.image3 = pic
                Glide.with(context!!).load(pic)
                    .apply(RequestOptions.noTransformation().placeholder(R.mipmap.pic_identit_03).error(R.mipmap.pic_identit_03))
                    .into(ivImage3!!)
            }
            3 -> {
                if(pic.isNotEmpty()){
                    tvImage1?.visibility = View.GONE
                }else{
                    tvImage1?.visibility = View.VISIBLE
                }
                teacher?.image1 = pic
                Glide.with(context!!).load(pic)
                    .apply(RequestOptions.noTransformation().placeholder(R.drawable.shape_gray).error(R.drawable.shape_gray))
                    .into(ivImage1!!)
            }
            4 -> {
                if(pic.isNotEmpty()){
                    tvImage2?.visibility = View.GONE
                }else{
                    tvImage2?.visibility = View.VISIBLE
                }
                teacher?.image2 = pic
                Glide.with(context!!).load(pic)
                    .apply(RequestOptions.noTransformation().placeholder(R.drawable.shape_gray).error(R.drawable.shape_gray))
                    .into(ivImage2!!)
            }
            5 -> {
                if(pic.isNotEmpty()){
                    tvImage1?.visibility = View.GONE
                }else{
                    tvImage1?.visibility = View.VISIBLE
                }
                education?.image1 = pic
                Glide.with(context!!).load(pic)
                    .apply(RequestOptions.noTransformation().placeholder(R.drawable.shape_gray).error(R.drawable.shape_gray))
                    .into(ivImage1!!)
            }
            6 -> {
                if(pic.isNotEmpty()){
                    tvImage2?.visibility = View.GONE
                }else{
                    tvImage2?.visibility = View.VISIBLE
                }
                education?.image2 = pic
                Glide.with(context!!).load(pic)
                    .apply(RequestOptions.noTransformation().placeholder(R.drawable.shape_gray).error(R.drawable.shape_gray))
                    .into(ivImage2!!)
            }
        }
    }

    /**
     * 显示类别
     */
    override fun setType(type: Int) {
        // Stores the type first, because the view's show call leads back into this presenter,
        // where getContextView and save read it.
        this.type = type
        when(type){
            TYPE_REAL -> { view?.showReal() }
            TYPE_TEACHER -> { view?.showQualification() }
            TYPE_EDUCATION -> { view?.showEducation() }
        }
    }

    /**
     * 获取从intent获取状态
     */
    override fun setIntent(intent: Intent, id: String, type: Int) {
        // The payload is used only when its "ret" is "1"; the fields of "userTeacherInfo" are then
        // read according to type.
        this.id = id
        val data = intent.getStringExtra("data")

        if(!data.isNullOrEmpty()){
            try {
                val obj = JSONObject(data)
                if(obj.getString("ret") == "1") {
                    val info = obj.getJSONObject("userTeacherInfo")
                    when(type){
                        // getString throws on a missing key; the catch below then leaves the
                        // holder null, so the show method starts from an empty one.
                        TYPE_REAL -> {//实名
                            val tName = info.getString("tName")
                            val tCardPic_1 = info.getString("tCardPic_1")
                            val tCardPic_2 = info.getString("tCardPic_2")
                            val tCardPic_3 = info.getString("tCardPic_3")
                            val tCard = info.getString("tCard")

                            real = Certification(tName,tCardPic_1,tCardPic_2,tCardPic_3,tCard)
                        }
                        TYPE_TEACHER -> {//教师资格证
                            val tName = info.getString("tName")
                            val tCertPic_1 = info.getString("tCertPic_1")
                            val tCertPic_2 = info.getString("tCertPic_2")
                            val tSchool = info.getString("tSchool")
                            val tSubject = info.getString("tSubject")
                            val tTAge = info.getString("tTAge")

                            // Named arguments set the fields after the first three positional
                            // ones; tTAge becomes time, which showQualification shows only when it
                            // is above zero.
                            teacher = Certification(tName,tCertPic_1,tCertPic_2,subject = tSubject,school = tSchool,time = tTAge)
                        }
                        TYPE_EDUCATION -> {//学历信息
                            val tName = info.getString("tName")
                            val tDegreePic_1 = info.getString("tDegreePic_1")
                            val tDegreePic_2 = info.getString("tDegreePic_2")
                            val tDegreeNO = info.getString("tDegreeNO")

                            // tDegreeNO becomes degree, for example "A1" is shown in the
                            // etLayout_school field of the education layout.
                            education = Certification(tName,tDegreePic_1,tDegreePic_2,degree = tDegreeNO)
                        }
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

    }

    /**
     * 保存并提交
     */
    override fun save(activity: CertificationActivity) {
        // Checks run in order, and the first failure shows its toast and returns, so the user sees
        // one message at a time and no request is sent.
        when(type){
            TYPE_REAL -> {//实名信息
                // The card passes if either RegularUtils check accepts it, and it is checked
                // before the name.
                if(RegularUtils.isIDCard18(real?.card) || RegularUtils.isIDCard15(real?.card)){
                }else{
                    view?.getCertificationContext()?.showToast("请正确输入身份证号码")
                    return
                }

                // The name needs more than one character: "A" is rejected and "AB" is accepted.
                if(real?.name!!.length > 1){
                }else{
                    view?.getCertificationContext()?.showToast("请输入姓名")
                    return
                }

                // The three pictures are checked from first to third, so the earliest missing one
                // is reported; each path must be longer than one character.
                if(real?.image1!!.length > 1){
                    if(real?.image2!!.length > 1){
                        if(real?.image3!!.length > 1){

                        }else{
                            view?.getCertificationContext()?.showToast("请添加手持身份证的图片")
                            return
                        }
                    }else{
                        view?.getCertificationContext()?.showToast("请添加身份证国徽面的图片")
                        return
                    }
                }else{
                    view?.getCertificationContext()?.showToast("请添加身份证个人信息面的图片")
                    return
                }

                toReal(real?.card!!,real?.image1!!,real?.image2!!,real?.image3!!,real?.name!!)
            }
            TYPE_TEACHER -> {//教师资格证
                // Teacher checks run in the order name, category, subject, time, first picture,
                // second picture.
                if(teacher?.name!!.length > 1){

                }else{
                    view?.getCertificationContext()?.showToast("请输入姓名")
                    return
                }

                if(!teacher?.school.isNullOrEmpty()){

                }else{
                    view?.getCertificationContext()?.showToast("请选择执教类别")
                    return
                }

                if(!teacher?.subject.isNullOrEmpty()){

                }else{
                    view?.getCertificationContext()?.showToast("请输入执教学科")
                    return
                }

                if(!teacher?.time.isNullOrEmpty()){

                }else{
                    view?.getCertificationContext()?.showToast("请输入执教时长")
                    return
                }

                // The first picture is reported before the second, so if both are missing the
                // message asks for the first one.
                if(teacher?.image1!!.length > 1){
                    if(teacher?.image2!!.length > 1){

                    }else{
                        view?.getCertificationContext()?.showToast("请上传教师资格证照")
                        return
                    }
                }else{
                    view?.getCertificationContext()?.showToast("请上传经办人身份证正面和教师资格证的合照")
                    return
                }

                toTeacher(teacher?.image1!!,teacher?.image2!!,teacher?.name!!,teacher?.school!!,teacher?.subject!!,teacher?.time!!)
            }
            TYPE_EDUCATION -> {//学历认证
                // The number is checked before the name, and here any non-empty name passes, so
                // "A" is accepted.
                if(!education?.degree.isNullOrEmpty()){

                }else{
                    view?.getCertificationContext()?.showToast("请输入学历证书编号或学号")
                    return
                }

                if(!education?.name.isNullOrEmpty()){

                }else{
                    view?.getCertificationContext()?.showToast("请输入姓名")
                    return
                }

                if(education?.image1!!.length > 1){
                    if(education?.image2!!.length > 1){

                    }else{
                        view?.getCertificationContext()?.showToast("请上传学历证书或学生证照")
                        return
                    }
                }else{
                    view?.getCertificationContext()?.showToast("请上传经办人身份证正面和学历证书或学生证的合照")
                    return
                }

                toEducation(education?.degree!!,education?.image1!!,education?.image2!!,education?.name!!)
            }
        }
    }

    /**
     * Nothing to set up here; the data arrives through setIntent and setType.
     */
    override fun start() {

    }

    /**
     * clear rather than dispose leaves the composite usable, so submissions made after stop can
     * still be tracked.
     */
    override fun stop() {
        if(mCompositeDisposable != null ){
            if(!mCompositeDisposable!!.isDisposed){
                mCompositeDisposable?.clear()
            }
        }
    }

    /**
     * 提交实名认证
     */
    override fun toReal(card: String, image1: String, image2: String, image3: String, name: String) {
        Logger.d("TAG","$image1 - $image2")
        // 本地图片转为字符串上传，网络图片原样提交
        val s1 = if (image1.isNotEmpty()) (if (image1.substring(0,4) != "http") BitmapUtil.bitmapToString(image1) else image1) else ""
        val s2 = if (image2.isNotEmpty()) (if (image2.substring(0,4) != "http") BitmapUtil.bitmapToString(image2) else image2) else ""
        val s3 = if (image3.isNotEmpty()) (if (image3.substring(0,4) != "http") BitmapUtil.bitmapToString(image3) else image3) else ""
        // The sign is MD5.stringToMD5 of card, id and name joined in that order with a fixed
        // suffix, so changing the order or any value changes the sign.
        val sign = MD5.stringToMD5(card+id+name+"SIGN_SALT_PLACEHOLDER")

        val map = mutableMapOf<String,String>()
        map["sign"] = sign
        map["card"] = card
        map["imgdata1"] = s1
        map["imgdata2"] = s2
        map["imgdata3"] = s3
        map["id"] = id!!
        map["name"] = name
        map["type"] = "2"
        map["action"] = "AuthCard"

        // Picture parts are added only when non-empty, while the text fields are always sent,
        // after the pictures.
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        if(s1.isNotEmpty()){
            // Each picture part has no filename, and its body is the converted string typed as
            // multipart/form-data.
            builder.addFormDataPart("imgdata1", null, RequestBody.create(MediaType.parse("multipart/form-data"), s1))
        }
        if(s2.isNotEmpty()){
            builder.addFormDataPart("imgdata2", null, RequestBody.create(MediaType.parse("multipart/form-data"), s2))
        }
        if(s3.isNotEmpty()){
            builder.addFormDataPart("imgdata3", null, RequestBody.create(MediaType.parse("multipart/form-data"), s3))
        }
        builder.addFormDataPart("sign",sign)
        builder.addFormDataPart("name",name)
        builder.addFormDataPart("card",card)
        builder.addFormDataPart("id", id!!)
        builder.addFormDataPart("type","2")
        builder.addFormDataPart("action","AuthCard")

        // Only the list of parts is passed on; getFileData takes it together with the "GetInfo"
        // argument.
        val parts = builder.build().parts()

        // The request runs on a new thread and its result is handled on the main thread, so the
        // toasts and close run on the UI thread. Success means "ret" equals "1"; a response that
        // is not JSON only prints a stack trace and shows no toast.
        mCompositeDisposable?.add(services.getFileData("GetInfo",parts)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Logger.d("TAG",it)
                try {
                    val obj = JSONObject(it)
                    if(obj.getString("ret") == "1"){
                        view?.getCertificationContext()?.showToast("提交成功")
                        // The view is closed only after a confirmed success; on failure the form
                        // stays open for another try.
                        view?.close()
                    }else{
                        view?.getCertificationContext()?.showToast("提交失败")
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },{
                view?.getCertificationContext()?.showToast("提交失败")
                it.printStackTrace()
            }))
    }

    /**
     * 提交教师资格证
     */
    override fun toTeacher(
        image1: String,
        image2: String,
        name: String,
        school: String,
        subject: String,
        time: String
    ) {
        // Here a remote URL becomes "", so its part is left out and only newly picked local
        // pictures are uploaded.
        val s1 = if (image1.isNotEmpty() && image1.substring(0,4) != "http") BitmapUtil.bitmapToString(image1) else ""
        val s2 = if (image2.isNotEmpty() && image2.substring(0,4) != "http") BitmapUtil.bitmapToString(image2) else ""
        // The sign covers id, name, school, subject and time in that order, plus the fixed suffix.
        val sign = MD5.stringToMD5(id+name+school+subject+time+"SIGN_SALT_PLACEHOLDER")

        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        if(s1.isNotEmpty()){
            builder.addFormDataPart("imgdata1", null, RequestBody.create(MediaType.parse("multipart/form-data"), s1))
        }
        if(s2.isNotEmpty()){
            builder.addFormDataPart("imgdata2", null, RequestBody.create(MediaType.parse("multipart/form-data"), s2))
        }
        builder.addFormDataPart("sign",sign)
        builder.addFormDataPart("name",name)
        builder.addFormDataPart("school",school)
        // The subject is sent under the field name "sub", while the holder and the parameter call
        // it subject.
        builder.addFormDataPart("sub",subject)
        builder.addFormDataPart("id", id!!)
        builder.addFormDataPart("time",time)
        builder.addFormDataPart("type","2")
        builder.addFormDataPart("action","AuthCert")

        val parts = builder.build().parts()

        // The response is handled as in toReal, but it is not logged and the error is not printed.
        mCompositeDisposable?.add(services.getFileData("GetInfo",parts)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                try {
                    val obj = JSONObject(it)
                    if(obj.getString("ret") == "1"){
                        view?.getCertificationContext()?.showToast("提交成功")
                        view?.close()
                    }else{
                        view?.getCertificationContext()?.showToast("提交失败")
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },{
                view?.getCertificationContext()?.showToast("提交失败")
            }))
    }

    /**
     * 提交学历认证
     */
    override fun toEducation(degree: String, image1: String, image2: String, name: String) {
        // As in toTeacher, a remote URL gives "", so an unchanged remote picture is not resent.
        val s1 = if (image1.isNotEmpty() && image1.substring(0,4) != "http") BitmapUtil.bitmapToString(image1) else ""
        val s2 = if (image2.isNotEmpty() && image2.substring(0,4) != "http") BitmapUtil.bitmapToString(image2) else ""
        // The sign covers degree, id and name in that order, plus the fixed suffix.
        val sign = MD5.stringToMD5(degree+id+name+"SIGN_SALT_PLACEHOLDER")

        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)

        if(s1.isNotEmpty()){
            builder.addFormDataPart("imgdata1", null, RequestBody.create(MediaType.parse("multipart/form-data"), s1))
        }
        if(s2.isNotEmpty()){
            builder.addFormDataPart("imgdata2", null, RequestBody.create(MediaType.parse("multipart/form-data"), s2))
        }
        builder.addFormDataPart("sign",sign)
        builder.addFormDataPart("name",name)
        builder.addFormDataPart("degree",degree)
        builder.addFormDataPart("id", id!!)
        builder.addFormDataPart("type","2")
        // The action value is the only thing that tells this request apart from the other two
        // submissions, which send the same "type" field.
        builder.addFormDataPart("action","AuthDegree")

        val parts = builder.build().parts()

        mCompositeDisposable?.add(services.getFileData("GetInfo",parts)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                try {
                    val obj = JSONObject(it)
                    if(obj.getString("ret") == "1"){
                        view?.getCertificationContext()?.showToast("提交成功")
                        view?.close()
                    }else{
                        view?.getCertificationContext()?.showToast("提交失败")
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },{
                view?.getCertificationContext()?.showToast("提交失败")
            }))
    }

    /**
     * 选择教育类别
     */
    private fun showType(context: FragmentActivity,viewGroup: ViewGroup,text: TextView){
        // Builds a centered dialog sized to its content, with a wheel of four teaching-category
        // labels.
        val dialog = Dialog(context)
        val view = LayoutInflater.from(context).inflate(R.layout.view_type, viewGroup, false)

        dialog.setContentView(view)
        val dialogWindow = dialog.window
        val lp = dialogWindow?.attributes
        lp?.width = WindowManager.LayoutParams.WRAP_CONTENT//宽高可设置具体大小
        lp?.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialogWindow?.setGravity(Gravity.CENTER)
        dialogWindow?.attributes = lp

        val cancel = view.findViewById<Button>(R.id.btnType_cancel)
        val confirm = view.findViewById<Button>(R.id.btnType_confirm)
        val typeWheel = view.findViewById<WheelView>(R.id.wheel_type)

        val typeNames  = arrayListOf<String>("执教小学","执教初中","执教高中","教育机构")
        typeWheel.setData(typeNames)
        // The wheel is given its data before setDefault(1) is called.
        typeWheel.setDefault(1)

        // Cancel closes the dialog and leaves teacher.school and the field as they were.
        cancel.setOnClickListener {
            dialog.dismiss()
        }
        confirm.setOnClickListener {
            // The selected label goes into the holder first, and the field then copies the holder,
            // so the two always match after confirm.
            teacher?.let {
                it.school = typeWheel.selectedText
            }
            text.text = teacher?.school

            dialog.dismiss()
        }

        dialog.show()
    }

}
