/*
 * Saves a teacher's profile edits and loads the full profile, all through the "GetInfo" call of
 * HttpService. Each save method reads the stored user id via SPUtil and builds either a field map
 * or a multipart form. It signs the request with an MD5 digest of the field values plus the key,
 * then subscribes on a new thread and handles the string response on the main thread. The response
 * handler checks the JSON "ret" field and shows a toast on failure. Every subscription is
 * collected in a CompositeDisposable that is created in init and cleared by stop. getAllData
 * parses the profile into Basic, TeacherEdit lists and area strings and hands them to the view in
 * one call.
 */
package com.vellatra.teacher.ui.my.data

import com.vellatra.teacher.base.HttpRetrofit
import com.vellatra.teacher.base.HttpService
import com.vellatra.teacher.model.Basic
import com.vellatra.teacher.model.TeacherEdit
import com.vellatra.teacher.showToast
import com.vellatra.teacher.utils.BitmapUtil
import com.vellatra.teacher.utils.Logger
import com.vellatra.teacher.utils.MD5
import com.vellatra.teacher.utils.SPUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.HashSet
import java.util.stream.Collectors
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

class TeacherDataPresenter(private val view: TeacherDataContract.View?) : TeacherDataContract.Presenter {
    /**
     * Built from the string Retrofit instance, so every response handled below arrives as raw text
     * and is parsed with JSONObject by hand.
     */
    private val services = HttpRetrofit.getStringRetrofit().create(HttpService::class.java)
    override fun start() {

    }

    /**
     * Nullable but assigned in init; every request method still checks it for null before adding
     * its subscription.
     */
    private var mCompositeDisposable: CompositeDisposable? = null

    init {
        // Registers this presenter with the view before anything else, so the view can call back
        // into it as soon as construction ends.
        view?.setPresenter(this)
        mCompositeDisposable = CompositeDisposable()
    }

    fun getView(): TeacherDataContract.View? {
        return view
    }


    /**
     * Uses clear rather than dispose, so pending requests are cancelled but the container stays
     * usable and later calls can still add subscriptions.
     */
    override fun stop() {
        if (mCompositeDisposable != null) {
            if (!mCompositeDisposable!!.isDisposed) {
                mCompositeDisposable!!.clear()
            }
        }
    }

    override fun toTeacherBasic(basic: Basic, pic: String) {
        // A local image path is encoded for upload; a remote URL is not sent again
        var pics = ""
        if (pic.isNotEmpty()) {
            val substring = pic.substring(0, 4)
            if (substring != "http") {
                pics = BitmapUtil.bitmapToString(pic)
            }
        }
        // Throws NullPointerException if the view, its fragment or the fragment's activity is
        // null, so this must run while the fragment is attached; the same holds for every other
        // request method.
        val id = SPUtil[view?.getFragment()?.activity!!, "user_id", ""]
        val subject = removeDuplicate(basic.subject!!)
        // Builds a comma-prefixed list, e.g. subjects ["Math","Art"] give ",Math,Art"; getAllData
        // later strips the empty first entry this leading comma produces.
        var km = ""
        for (i in subject) {
            km += "," + i
        }
        val name = basic.name
        val grade = removeDuplicate(basic.grade!!)
        var nj = ""
        for (i in grade) {
            nj += "," + i
        }
        val price = basic.money
        val sex = basic.sex
        val s_title = basic.title
        val key = "YOUR_SIGN_KEY"
        // Request signature: MD5 over the field values followed by the shared key
        val str = MD5.stringToMD5(id + km + name + nj + price + sex + s_title + key)
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        // Attached only when a local image was encoded above, so an unchanged remote picture does
        // not re-upload anything.
        if (pics.isNotEmpty()) builder.addFormDataPart("imgdata", null, RequestBody.create(MediaType.parse("multipart/form-data"), pics))
        builder.addFormDataPart("sign", str)
        builder.addFormDataPart("id", id)
        builder.addFormDataPart("km", km)
        // These non-null assertions throw before any request is sent if the Basic passed in lacks
        // a name, price, sex or title.
        builder.addFormDataPart("name", name!!)
        builder.addFormDataPart("nj", nj)
        builder.addFormDataPart("price", price!!)
        builder.addFormDataPart("sex", sex!!)
        builder.addFormDataPart("title", s_title!!)
        builder.addFormDataPart("type", "2")
        builder.addFormDataPart("action", "ModifyT")
        // The service takes the list of parts, not the built body, so the form type set on the
        // builder is not passed along by this call.
        val requestBody = builder.build().parts()
        Logger.d("TAG", pics)
        if (mCompositeDisposable != null) {
            this.mCompositeDisposable!!.add(services.getFileData("GetInfo", requestBody)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { s ->
                                try {
                                    // A non-JSON body or a missing "ret" field raises
                                    // JSONException, which is only printed, so the user sees no
                                    // toast in that case.
                                    val jsonObject = JSONObject(s)
                                    Logger.d("TAG", jsonObject.toString())
                                    // Compared as a string; JSONObject.getString also converts a
                                    // numeric 1 to "1", so both forms count as success.
                                    val ret = jsonObject.getString("ret") == "1"
                                    if (!ret) view?.getFragment()?.showToast("保存失败")
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }

                            },
                            { view?.getFragment()?.showToast("保存失败") },
                            {

                            }))
        }
    }

    // Drops duplicate entries; below API 24 the given list itself is rewritten
    private fun removeDuplicate(l: ArrayList<String>): List<String> {
        // From API 24 the stream keeps the first occurrence of each entry in order, e.g.
        // ["Math","Math","Art"] gives ["Math","Art"]; the HashSet path gives the same entries in
        // no fixed order.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            l.stream().distinct().collect(Collectors.toList())
        } else {
            val set: Set<String> = HashSet(l)
            l.clear()
            l.addAll(set)
            l
        }
    }

    /**
     * Saves the free-text introduction, sent as the "mark" field, and signs id + intro + key.
     */
    override fun toTeacherIntro(intro: String) {
        val id = SPUtil[view?.getFragment()?.activity!!, "user_id", ""]
        val key = "YOUR_SIGN_KEY"
        val str = MD5.stringToMD5(id + intro + key)
        val map = mutableMapOf<String, String>()
        map["id"] = id
        map["mark"] = intro
        map["type"] = "2"
        map["action"] = "MarkInfo"
        map["sign"] = str
        if (mCompositeDisposable != null) {
            mCompositeDisposable!!.add(services.getDatas("GetInfo", map)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { s ->
                                try {
                                    val jsonObject = JSONObject(s)
                                    val ret = jsonObject.getString("ret") == "1"
                                    if (!ret) view?.getFragment()?.showToast("保存失败")
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                            },
                            { view?.getFragment()?.showToast("保存失败") },
                            {

                            }))
        }
    }

    /**
     * Saves the education entry; fields left null in the TeacherEdit are concatenated into the
     * sign as the text "null", while the map itself holds the null value.
     */
    override fun toTeacherSchool(school: TeacherEdit) {
        val id = SPUtil[view?.getFragment()?.activity!!, "user_id", ""]
        val eyear = school.end_time
        val degree = school.education
        val major = school.professional
        val schoolName = school.school
        val syear = school.start_time
        val key = "YOUR_SIGN_KEY"
        // The concatenation order here differs from the order the map is filled in; the digest
        // follows the concatenation order shown.
        val str = MD5.stringToMD5(eyear + degree + id + major + schoolName + syear + key)
        val map = mutableMapOf<String, String?>()
        map["id"] = id
        map["eyear"] = eyear
        map["degree"] = degree
        map["major"] = major
        map["school"] = schoolName
        map["syear"] = syear
        map["type"] = "2"
        map["action"] = "SchoolInfo"
        map["sign"] = str
        if (mCompositeDisposable != null) {
            mCompositeDisposable!!.add(services.getDatas("GetInfo", map)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { s ->
                                try {
                                    val jsonObject = JSONObject(s)
                                    val ret = jsonObject.getString("ret") == "1"
                                    if (!ret) view?.getFragment()?.showToast("保存失败")
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }

                            },
                            { view?.getFragment()?.showToast("保存失败") },
                            {

                            }))
        }
    }

    /**
     * Saves one experience entry, identified by ex.id as "eId", alongside the user id.
     */
    override fun toTeacherEx(ex: TeacherEdit) {
        val id = SPUtil[view?.getFragment()?.activity!!, "user_id", ""]
        val eyear = ex.end_time
        val kind = ex.type
        val mark = ex.content
        // Throws if the entry's subject list is null; duplicates are removed before the list is
        // joined into a ",a,b" string like the one in toTeacherBasic.
        val sub = removeDuplicate(ex.subject!!)
        var subject = ""
        for (i in sub) {
            subject += "," + i
        }
        val syear = ex.start_time
        val key = "YOUR_SIGN_KEY"
        // The entry id comes first in this digest, ahead of the values taken from the TeacherEdit.
        val str = MD5.stringToMD5(ex.id + eyear + id + kind + mark + subject + syear + key)
        val map = mutableMapOf<String, String?>()
        map["id"] = id
        map["eId"] = ex.id
        map["eyear"] = eyear
        map["kind"] = kind
        map["mark"] = mark
        map["sub"] = subject
        map["syear"] = syear
        map["type"] = "2"
        map["action"] = "ExpInfo"
        map["sign"] = str
        if (mCompositeDisposable != null) {
            mCompositeDisposable!!.add(services.getDatas("GetInfo", map)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { s ->
                                try {
                                    val jsonObject = JSONObject(s)
                                    val ret = jsonObject.getString("ret") == "1"
                                    if (!ret) view?.getFragment()?.showToast("保存失败")
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }

                            },
                            { view?.getFragment()?.showToast("保存失败") },
                            {

                            }))
        }
    }

    /**
     * Expects at least two entries: index 0 is the province and index 1 the city, otherwise the
     * read below throws IndexOutOfBoundsException.
     */
    override fun toTeacherArea(area: ArrayList<String>) {
        val id = SPUtil[view?.getFragment()?.activity!!, "user_id", ""]
        val city = area[1]
        val province = area[0]
        val key = "YOUR_SIGN_KEY"
        // City is concatenated before id and province, unlike the order the map is filled in.
        val str = MD5.stringToMD5(city + id + province + key)
        val map = mutableMapOf<String, String>()
        map["id"] = id
        map["city"] = city
        map["province"] = province
        map["type"] = "2"
        map["action"] = "AreaInfo"
        map["sign"] = str
        if (mCompositeDisposable != null) {
            mCompositeDisposable!!.add(services.getDatas("GetInfo", map)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { s ->
                                try {
                                    val jsonObject = JSONObject(s)
                                    val ret = jsonObject.getString("ret") == "1"
                                    if (!ret) view?.getFragment()?.showToast("保存失败")
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }

                            },
                            { view?.getFragment()?.showToast("保存失败") },
                            {

                            }))
        }
    }

    /**
     * Removes the experience entry with the given eId; parse errors are printed and neither the
     * result nor a network error is passed to the view.
     */
    override fun delete(eId: String) {
        val id = SPUtil[view?.getFragment()?.activity!!, "user_id", ""]

        val key = "YOUR_SIGN_KEY"
        val str = MD5.stringToMD5(eId + id + key)
        val map = mutableMapOf<String, String>()
        map["id"] = id
        map["eId"] = eId
        map["type"] = "2"
        map["action"] = "DelExpInfo"
        map["sign"] = str
        if (mCompositeDisposable != null) {
            mCompositeDisposable!!.add(services.getDatas("GetInfo", map)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { s ->
                                try {
                                    val jsonObject = JSONObject(s)
                                    val ret = jsonObject.getString("ret") == "1"
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }

                            },
                            {

                            },
                            {

                            }))
        }
    }

    /**
     * Requests the whole profile with a sign over id + key only, then rebuilds the view's data
     * from the nested "userTeacherInfo" object.
     */
    override fun getAllData() {
        val id = SPUtil[view?.getFragment()?.activity!!, "user_id", ""]
        val key = "YOUR_SIGN_KEY"
        val str = MD5.stringToMD5(id + key)
        val map = mutableMapOf<String, String>()
        map["id"] = id
        map["type"] = "2"
        map["action"] = "TeacherInfo"
        map["sign"] = str
        if (mCompositeDisposable != null) {
            mCompositeDisposable!!.add(services.getDatas("GetInfo", map)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { s ->
                                try {
                                    val jsonObject = JSONObject(s)
                                    Logger.d(jsonObject.toString())
                                    val ret = jsonObject.getString("ret") == "1"
                                    if (ret) {
                                        val userTeacherInfo = jsonObject.getJSONObject("userTeacherInfo")
                                        // Lists come as ",a,b" strings; the leading empty entry is dropped
                                        val subjects = ArrayList(userTeacherInfo.getString("subjectStr").split(","))
                                        val grades = ArrayList(userTeacherInfo.getString("classStr").split(","))
                                        if (subjects[0].isEmpty()) {
                                            subjects.removeAt(0)
                                        }
                                        if (grades[0].isEmpty()) {
                                            grades.removeAt(0)
                                        }
                                        // Name, title, sex and money start empty here and are
                                        // assigned from the response a few lines later.
                                        val basic = Basic("", "", "", subjects, grades, "")
                                        val pic = userTeacherInfo.getString("pic")
                                        // Forces the view to be non-null, so a response arriving
                                        // after the view is gone throws here instead of being
                                        // ignored.
                                        view!!.setImagePath(pic!!)
                                        val teacherEdits = ArrayList<TeacherEdit>()
                                        val list = ArrayList<TeacherEdit>()
                                        basic.name = userTeacherInfo.getString("name")
                                        basic.title = userTeacherInfo.getString("title")
                                        basic.sex = userTeacherInfo.getString("sex")
                                        basic.money = userTeacherInfo.getString("price")
                                        val mark = userTeacherInfo.getString("mark")
                                        // Areas use "-" as the separator, e.g. "Zhejiang-Hangzhou"
                                        // gives province then city, the order toTeacherArea
                                        // expects back.
                                        val areas = ArrayList(userTeacherInfo.getString("tArea").split("-"))
                                        if (areas[0].isEmpty()) {
                                            areas.removeAt(0)
                                        }
                                        val school = userTeacherInfo.getString("school")
                                        val major = userTeacherInfo.getString("major")
                                        val degree = userTeacherInfo.getString("degree")
                                        val start_time = userTeacherInfo.getString("schoolStart")
                                        val end_time = userTeacherInfo.getString("schoolEnd")
                                        // Only one education record exists per teacher, so this
                                        // list always holds exactly one entry.
                                        teacherEdits.add(TeacherEdit(school, degree, major, start_time, end_time))
                                        val jsonArray = userTeacherInfo.getJSONArray("teacherExpInfoList")
                                        // Each experience object becomes a TeacherEdit with empty
                                        // education fields, its own id and a subject list cleaned
                                        // of the leading empty entry.
                                        for (i in 0 until jsonArray.length()) {
                                            val expObject = jsonArray.getJSONObject(i)
                                            val subject = ArrayList(expObject.getString("subject").split(","))
                                            if (subject[0].isEmpty()) {
                                                subject.removeAt(0)
                                            }
                                            list.add(TeacherEdit("", "", "", expObject.getString("sTime"), expObject.getString("eTime"), expObject.getString("mark"), expObject.getString("kind"), expObject.getString("id"), subject))
                                        }
                                        // Any missing key above throws JSONException and skips
                                        // this call entirely, so the view receives either the
                                        // complete data set or nothing.
                                        view.toAllDataView(basic, mark!!, teacherEdits, list, areas, userTeacherInfo.getString("pic"))
                                    }
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }

                            },
                            { view?.getFragment()?.showToast("加载失败") },
                            {

                            }))
        }
    }
}
